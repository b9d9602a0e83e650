/*
 * Walks parsed declarations and theorems and pulls out their program annotations, then narrows
 * those down to assertions, spec names, theorem names, token locations or labels. Declarations
 * reach their annotations through the program they hold, while theorems reach them through every
 * expression they contain. Each public query builds on the annotation or assertion helpers and
 * flattens the results in input order, keeping duplicates. The object holds no state, so the calls
 * can be made in any order.
 */
package languageserver.util

import kiv.parser._

object AssertionExtractor {

  def getAllAnnotationsFromDecl(decl: PreDeclaration): List[PreAnnotated] = decl match {
    case decl: PreASMDeclaration       => decl.preprog.getAllPreAnnotations
    case decl: PreAutomatonDeclaration => decl.preprog.getAllPreAnnotations
    // A missing procedure declaration (null) yields no annotations.
    case decl: PreRegularDeclaration   => if (decl.preprocdecl != null) decl.preprocdecl.preprog.getAllPreAnnotations else Nil
    // Extension declarations are handled exactly like regular ones, including the null check on
    // the procedure declaration.
    case decl: PreExtDeclaration       => if (decl.preprocdecl != null) decl.preprocdecl.preprog.getAllPreAnnotations else Nil
    // Other declaration kinds carry no annotated program and give nothing.
    case _                             => Nil
  }

  /**
   * Annotations are collected from each pre-expression of the theorem and joined in the order the
   * expressions are returned.
   */
  def getAllAnnotationsFromTheorem(theorem: PreTheorem): List[PreAnnotated] = theorem.getAllPreExprs.flatMap(_.getAllPreAnnotations)

  /**
   * Every annotation adds its whole assertion list, so an annotation with several assertions adds
   * all of them and an empty list adds nothing.
   */
  def getAllAssertionsFromDecl(decl: PreDeclaration): List[PreAssertion] = getAllAnnotationsFromDecl(decl).flatMap(_.assertions.assertionlist)

  def getAllAssertionsFromTheorem(theorem: PreTheorem): List[PreAssertion] = getAllAnnotationsFromTheorem(theorem).flatMap(_.assertions.assertionlist)

  def getAllAssertionSpecNamesFromDecl(decl: PreDeclaration): List[StringAndLocation] = getAllSpecNamesFromAssertions(getAllAssertionsFromDecl(decl))

  def getAllAssertionSpecNamesFromTheorem(theorem: PreTheorem): List[StringAndLocation] = getAllSpecNamesFromAssertions(getAllAssertionsFromTheorem(theorem))

  /**
   * Collects spec names from spec scopes, from contract assertions' spec and instance names, and
   * recursively from their follow-up assertions.
   */
  def getAllSpecNamesFromAssertions(assertions: List[PreAssertion]): List[StringAndLocation] = {
    // Both names are optional, so a contract adds zero, one or two entries. For example, a spec
    // name with no instance name gives just that spec name.
    val lemmaSpecs = assertions.flatMap {
      case assert: PreApplyContractassert => (assert.specnameLoc ++ assert.instnameLoc).toList
      case _                                   => Nil
    }

    // The recursion runs the whole function on the follow-up, so the follow-up's own scope names
    // are included too. It stops once a contract has no follow-up.
    val followupSpecs = assertions.flatMap {
      case assert: PreApplyContractassert => getAllSpecNamesFromAssertions(assert.followupAssert.toList)
      case _                                   => Nil
    }

    // The scope is checked on every assertion, not only on contracts.
    val scopeSpecs = assertions.flatMap(assertion => assertion.scope match {
      case scope: PreSpecScope => scope.specs
      case _                   => Nil
    })

    // Result order is scope names, then contract names, then follow-up names.
    scopeSpecs ++ lemmaSpecs ++ followupSpecs
  }

  /**
   * The per-item helpers are private, so callers go through these list-based entry points.
   */
  def getAllTheoremNamesFromDecls(decls: List[PreDeclaration]): List[StringAndLocation] = decls.flatMap(getAllTheoremNamesFromDecl)

  def getAllTheoremNamesFromTheorems(theorems: List[PreTheorem]): List[StringAndLocation] = theorems.flatMap(getAllTheoremNamesFromTheorem)

  private def getAllTheoremNamesFromDecl(decl: PreDeclaration): List[StringAndLocation] = getAllTheoremNamesFromAssertions(getAllAssertionsFromDecl(decl))

  private def getAllTheoremNamesFromTheorem(theorem: PreTheorem): List[StringAndLocation] = getAllTheoremNamesFromAssertions(getAllAssertionsFromTheorem(theorem))

  /**
   * For example, a contract with scope proofs [p], a follow-up naming [q] and lemma l yields [p,
   * q, l].
   */
  def getAllTheoremNamesFromAssertions(assertions: List[PreAssertion]): List[StringAndLocation] = assertions.flatMap {
    // For contracts, scope proofs and follow-up theorem names come first and the lemma's own name
    // is appended last.
    case assert: PreApplyContractassert => getAllTheoremNamesFromAssertionScope(assert._scope) ++ getAllTheoremNamesFromAssertions(assert.followupAssert.toList) :+ assert.lemmanameLoc
    // Call, skip-call, well-foundedness, struct, invariant and cut assertions give only their
    // scope's proof names.
    case assert: PreCallassert          => getAllTheoremNamesFromAssertionScope(assert._scope)
    case assert: PreSkipCallassert      => getAllTheoremNamesFromAssertionScope(assert._scope)
    case assert: PreWfassert            => getAllTheoremNamesFromAssertionScope(assert._scope)
    case assert: PreStructassert        => getAllTheoremNamesFromAssertionScope(assert._scope)
    case assert: PreInvassert           => getAllTheoremNamesFromAssertionScope(assert._scope)
    case assert: PreCutassert           => getAllTheoremNamesFromAssertionScope(assert._scope)
    case _                              => Nil
  }

  /**
   * Only proof scopes name theorems; any other scope contributes none.
   */
  private def getAllTheoremNamesFromAssertionScope(scope: PreAssertionScope): List[StringAndLocation] = scope match {
    case scope: PreProofScope => scope.proofs
    case _                    => Nil
  }

  /**
   * Locations are gathered across every assertion of every annotation, in annotation order.
   */
  def getAllAnnotationTokenLocsFromDecl(decl: PreDeclaration): List[Location] =
    getAllAnnotationsFromDecl(decl).flatMap(annotation => annotation.assertions.alltokenlocations)

  def getAllAnnotationTokenLocsFromTheorem(theorem: PreTheorem): List[Location] =
    getAllAnnotationsFromTheorem(theorem).flatMap(annotation => annotation.assertions.alltokenlocations)

  /**
   * Annotations without a label contribute nothing.
   */
  def getAllLabelsFromDecl(decl: PreDeclaration): List[StringAndLocation] = getAllAnnotationsFromDecl(decl).flatMap(annotation => annotation.optlabel)

  /**
   * This works like the declaration version, so theorem expressions whose annotations have no
   * label add nothing.
   */
  def getAllLabelsFromTheorem(theorem: PreTheorem): List[StringAndLocation] = getAllAnnotationsFromTheorem(theorem).flatMap(annotation => annotation.optlabel)
}
