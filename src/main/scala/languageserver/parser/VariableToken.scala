package languageserver.parser

import org.eclipse.lsp4j.MarkupContent
import kiv.parser._
import kiv.printer.Prettyprint._

/**
  * Base class for variable tokens.
  *
  * @param preXov The parsed variable.
  */
abstract sealed class VariableToken(val preXov: PreAnyXov) extends KIVToken {
  /**
   * preXov must be a SourceLocation with its location set, or construction throws.
   */
  override val location: Location = preXov.asInstanceOf[SourceLocation].location.get

  override def stringPresentation: String = preXov match {
    case preXov: PreXov         => s"${preXov.xov.xovstring} : ${xpp(preXov.typ)}"
    case preXov: PrePolyXov     => s"${preXov.polyxovsym.name} : ${xpp(preXov.typ)}"
  }

  override val canHighlight = true

  /**
    * Checks if the given token is a different occurrence of the same variable.
    *
    * @param token The variable token to check
    * @return True if the current token is a variable token and refers to the same variable, otherwise false.
    */
  override def isOccurrenceOf(token: KIVToken): Boolean = {
    def sameAs(other: PreAnyXov): Boolean =
      // The same variable means an equal symbol and an equal type; both casts need a PreExpr.
      preXov.xovsym == other.xovsym && preXov.asInstanceOf[PreExpr].typ == other.asInstanceOf[PreExpr].typ

      // Only variable tokens can match; any other token kind gives false.
      token match {
        case declaredVariableToken: DeclaredVariableToken     => sameAs(declaredVariableToken._prexov)
        case undeclaredVariableToken: UndeclaredVariableToken => sameAs(undeclaredVariableToken._prexov)
        case _                                                => false
      }
  }

  override def hoverContent: MarkupContent = new MarkupContent("markdown", s"**Variable** &nbsp; $stringPresentation")
}

/** A variable that the document's `variables` declares. */
case class DeclaredVariableToken(_prexov: PreAnyXov) extends VariableToken(_prexov)

/** A variable that the document does not declare. */
case class UndeclaredVariableToken(_prexov: PreAnyXov) extends VariableToken(_prexov)
