/*
 * Reports a warning for each globally scoped contract application in a theorem's or declaration's
 * annotations that names neither a specification nor an instance. Theorems and declarations gather
 * their assertions in different ways, then both pass them to one shared filter. The caller
 * supplies a function that builds a warning message naming the theorem or declaration, and the
 * filter places each warning at the contract's lemma name.
 */
package languageserver.analyzers

import kiv.parser._
import kiv.printer.Prettyprint
import kiv.prog.Anydeclaration
import kiv.spec.Spec
import languageserver.util.AssertionExtractor

object Annotations extends Analyzer {

  private def makeUniversalScopeTheoremWarning(location: Location, name: String): Analyzer.Warning =
    makeUniversalScopeWarning(location, "theorem", name)

  private def makeUniversalScopeDeclWarning(location: Location, name: String): Analyzer.Warning =
    makeUniversalScopeWarning(location, "declaration", name)

  /**
   * Prettyprint.xformat puts the name where the ~A placeholder sits, and typname fills in
   * "theorem" or "declaration".
   */
  private def makeUniversalScopeWarning(location: Location, typname: String, name: String): Analyzer.Warning =
    Analyzer.Warning(location, Prettyprint.xformat(s"Annotation in $typname '~A' is defined for global application but has no specification/instance of used contract given. This can result in failing annotation rule applications in client units.", name))

  override def checkTheorem(theorem: PreTheorem, spec: Spec): List[Analyzer.Warning] = {
    // AssertionExtractor collects every assertion of the theorem, so a theorem with no annotations
    // yields an empty list and no warnings.
    val assertions = AssertionExtractor.getAllAssertionsFromTheorem(theorem)

    getUniversalScopeWarnings(assertions,
      loc => makeUniversalScopeTheoremWarning(loc, theorem.theoremname.str))
  }

  override def checkDeclaration(declaration: Anydeclaration, spec: Spec): List[Analyzer.Warning] = {
    val preProg = declaration.preprog

    // A declaration without a program has no annotations to inspect, so it yields no warnings.
    if(preProg == null)
      return Nil

    // Each annotation can carry several assertions, and flatMap joins them into one list in order.
    val assertions = preProg.getAllPreAnnotations.flatMap(_.assertions.assertionlist)

    getUniversalScopeWarnings(assertions,
      loc => makeUniversalScopeDeclWarning(loc, declaration.declname))
  }

  // A contract applied globally that names neither specification nor instance yields a warning at its lemma name.
  private def getUniversalScopeWarnings(assertions: List[PreAssertion],
                                        mkWarning: Location => Analyzer.Warning): List[Analyzer.Warning] =
    assertions.flatMap {
      case assertion: PreApplyContractassert if assertion.scope == PreGlobalScope && assertion.specnameLoc.isEmpty && assertion.instnameLoc.isEmpty =>
        List(mkWarning(assertion.lemmanameLoc.loc))
      case _ => Nil
    }

}
