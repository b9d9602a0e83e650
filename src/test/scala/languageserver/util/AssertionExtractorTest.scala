/*
 * Runs the assertion extractor on one annotation that is placed both in a procedure body and in a
 * box theorem. Names from nested followup contracts are included, and theorem names come out
 * innermost first.
 */
package languageserver.util

import kiv.parser.{Location, Parser}
import org.junit.Assert._
import org.junit.Test

class AssertionExtractorTest {

  @Test def extractsNamesLabelsAndTokenLocationsFromAParsedDocument(): Unit = {
    val annotate = "(annotate lab ((contract l1 (specs s1) (spec s2) (instance i1) (followup (contract l2 (proofs q2) (spec s3)))) (cut global)) (skip))"
    val document = Parser.parse(s"(procedure p () () $annotate)\n(theorem t () ((box $annotate (p))))")
    val decl = document.predeclarations.head
    val theorems = document.spec.theorems
    assertEquals(List("s1", "s2", "i1", "s3"), AssertionExtractor.getAllAssertionSpecNamesFromDecl(decl).map(_.str))
    assertEquals(List("s1", "s2", "i1", "s3"), AssertionExtractor.getAllAssertionSpecNamesFromTheorem(theorems.head).map(_.str))
    assertEquals(List("q2", "l2", "l1"), AssertionExtractor.getAllTheoremNamesFromDecls(List(decl)).map(_.str))
    assertEquals(List("q2", "l2", "l1"), AssertionExtractor.getAllTheoremNamesFromTheorems(theorems).map(_.str))
    assertEquals(List("lab"), AssertionExtractor.getAllLabelsFromDecl(decl).map(_.str))
    val tokens = AssertionExtractor.getAllAnnotationTokenLocsFromTheorem(theorems.head)
    // 17 is the number of words in the assertion list, parentheses excluded, from contract (column
    // 36, length 8) to global (column 136, length 6).
    assertEquals((17, Location(1, 36, 8), Location(1, 136, 6)), (tokens.length, tokens.head, tokens.last))
  }

}
