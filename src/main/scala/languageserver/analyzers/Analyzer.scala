package languageserver.analyzers

import kiv.parser.{Location, PreTheorem}
import kiv.prog.Anydeclaration
import kiv.spec.Spec

/** Checks the theorems and declarations of a specification; each check gives no warnings unless overridden. */
trait Analyzer {

  def checkTheorem(theorem: PreTheorem, spec: Spec): List[Analyzer.Warning] = Nil

  def checkDeclaration(declaration: Anydeclaration, spec: Spec): List[Analyzer.Warning] = Nil

}

object Analyzer {

  case class Warning(location: Location, message: String)

  /** Every analyzer, each run on every document. */
  val all: List[Analyzer] = List(FreeVariables, OverwrittenVariables, SimplifierFlags, Annotations)

}
