/*
 * Calls each analyzer directly on parsed one-line documents, without the server, and pins down its
 * rules by column or message. Covered are which parts of a theorem bind variables, which let and
 * choose variables count as rebinding, and which usedfor flags each sequent shape fails.
 */
package languageserver.analyzers

import kiv.parser.Parser
import org.junit.Assert._
import org.junit.Test

/** The rules the analyzers rest on, on documents of the stand-in parser; each warning as (line, column, message). */
class AnalyzersTest {

  /**
   * Same order as the server uses: all theorem warnings, then all declaration warnings.
   */
  private def warnings(analyzer: Analyzer, text: String): List[(Int, Int, String)] = {
    val spec = Parser.parse(text).spec
    (spec.theorems.flatMap(analyzer.checkTheorem(_, spec)) ++ spec.declarations.flatMap(analyzer.checkDeclaration(_, spec)))
      .map(w => (w.location.line, w.location.column, w.message))
  }

  @Test def variablesAreBoundByLeftSideBindersPreconditionAndAntecedent(): Unit = {
    def free(theorem: String) = warnings(FreeVariables, theorem).map(_._2)
    assertEquals(Nil, free("(theorem t () ((= (f x) (all (y) (ex (z) (lambda (w) (g y z w)))))))"))
    // Column 42 is the y outside the ex; the ex binds its y only inside its own scope.
    assertEquals(List(42), free("(theorem t () ((= (f x) (g (ex (y) (p y)) y))))"))
    assertEquals(Nil, free("(theorem t () ((-> (p y) (<-> (f x) (g y)))))"))
    assertEquals(Nil, free("(theorem t ((p y)) ((= (f x) (g y))))"))
    // Each free occurrence is reported, so y appears twice.
    assertEquals(List(27, 29), free("(theorem t () ((= (f x) (g y y))))"))
    // only the outer implication is split off, and sequents of several succedents are skipped
    assertEquals(Nil, free("(theorem t () ((-> (p y) (-> (q y) (= (f x) (g z))))))"))
    assertEquals(Nil, free("(theorem t () ((= (f x) (g y)) (p x)))"))
  }

  @Test def letAndChooseVariablesMayNotRebindParametersOrEnclosingBindings(): Unit =
    // 46 is the inner x that rebinds the outer let's x, 88 is choose's a that rebinds the
    // parameter, and 138 is the let's b that rebinds the out-parameter. The x of (x 3) is not
    // reported, because the first let's scope has already ended.
    assertEquals(List((0, 46), (0, 88), (0, 138)), warnings(OverwrittenVariables,
      "(procedure p (a) (b) (seq (let ((x 1)) (let ((x 2)) (skip))) " +
        "(seq (let ((x 3)) (choose (a) (q a) (skip))) (choose (y) (q y) (skip) (let ((b y)) (skip))))))").map(w => (w._1, w._2)))

  @Test def eachFlagChecksItsRule(): Unit = {
    def flags(theorem: String) = warnings(SimplifierFlags, theorem).map(_._3)
    val cut = "sequent is not a valid (local) cut rule"
    val elim = "sequent is not a valid (local) elimination rule"
    val forward = "sequent is not a valid (local) forward rule"
    val simp = "sequent is not a valid (local) simplifier rule "
    // The sequent has an empty antecedent and one succedent formula: c and lc fail the cut rule, e
    // and le the elimination rule, f and lf the forward rule, and the unknown flag x yields
    // nothing.
    assertEquals(List(cut, cut, elim, elim, forward, forward), flags("(theorem t () ((p x)) (usedfor c lc e le f lf x))"))
    // Two antecedent formulas fail e, and y is absent from the antecedent, which fails f; c
    // passes.
    assertEquals(List(elim, forward), flags("(theorem t ((q x) (r x)) ((p y)) (usedfor c e f))"))
    assertEquals(Nil, flags("(theorem t ((q x)) ((p x)) (usedfor c e f s))"))
    assertEquals(List(simp + "because of illegal vars y", simp + "because of illegal vars y"), flags("(theorem t () ((= (f x) (g x y))) (usedfor s ls))"))
    // The left side is the variable x, so the rule is rejected, and because it has no illegal
    // variables no reason is appended.
    assertEquals(List(simp), flags("(theorem t () ((= x (f x))) (usedfor s))"))
    assertEquals(List(simp), flags("(theorem t ((q y)) ((p x)) (usedfor s))"))
    // An empty succedent with one antecedent formula passes as a weak rule.
    assertEquals(Nil, flags("(theorem t ((q x)) () (usedfor s))"))
    assertEquals(Nil, flags("(theorem t () ((-> (q x) (<-> (f x y) (g y)))) (usedfor s))"))
  }

}
