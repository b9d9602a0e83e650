package languageserver

import java.util.concurrent.CompletableFuture

import org.eclipse.lsp4j._
import org.eclipse.lsp4j.services.LanguageClient
import org.junit.Assert._
import org.junit.Test

import scala.collection.mutable.ArrayBuffer
import scala.jdk.CollectionConverters._

/** Runs the server's jobs as an editor would, through a client that records what it is sent. */
class KIVLanguageServerTest {

  private val published = ArrayBuffer[PublishDiagnosticsParams]()
  private val uri = "file:///test.kiv"
  private val documents = KIVLanguageServer.getTextDocumentService

  // Runs in the constructor, which JUnit calls once per test method, so each test gets a fresh
  // recording client.
  KIVLanguageServer.connect(new LanguageClient {
    def telemetryEvent(o: Any): Unit = ()
    def publishDiagnostics(params: PublishDiagnosticsParams): Unit = published += params
    def showMessage(params: MessageParams): Unit = ()
    def showMessageRequest(params: ShowMessageRequestParams): CompletableFuture[MessageActionItem] = null
    def logMessage(params: MessageParams): Unit = ()
  })

  /** Opens the document; the markers shown last, as (line, column, severity, message). */
  private def open(text: String): List[(Int, Int, DiagnosticSeverity, String)] = {
    // check runs synchronously inside didOpen; the test relies on the markers having been
    // published by the time it returns.
    documents.didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(uri, "kiv", 1, text)))
    shown
  }

  /**
   * Throws NoSuchElementException if nothing has been published yet.
   */
  private def shown = published.last.getDiagnostics.asScala.toList.map(d =>
    (d.getRange.getStart.getLine, d.getRange.getStart.getCharacter, d.getSeverity, d.getMessage))

  private val declared = "(variables (x nat) (y nat))\n"

  @Test def warnsAboutFreeVariables(): Unit =
    // Column 29 is the y in (g x y), the only variable that (f x) does not contain.
    assertEquals(List((1, 29, DiagnosticSeverity.Warning, "variable y is not bound by left-hand side")),
      open(declared + "(theorem t () ((= (f x) (g x y))))"))

  @Test def warnsAboutOverwrittenVariables(): Unit =
    // Column 27 is the x in the let, which rebinds the parameter x.
    assertEquals(List((1, 27, DiagnosticSeverity.Warning, "Variable x should not be overwritten")),
      open(declared + "(procedure p (x) () (let ((x 1)) (skip)))"))

  @Test def warnsAboutSimplifierFlags(): Unit =
    // Column 31 is the flag c; the empty antecedent fails the cut rule.
    assertEquals(List((1, 31, DiagnosticSeverity.Warning, "sequent is not a valid (local) cut rule")),
      open(declared + "(theorem t () ((p x)) (usedfor c))"))

  @Test def showsAllWarningsOfADocumentAtOnce(): Unit =
    // The free-variable warning comes first because FreeVariables precedes SimplifierFlags in
    // Analyzer.all.
    assertEquals(List("variable y is not bound by left-hand side", "sequent is not a valid (local) elimination rule"),
      open(declared + "(theorem t () ((= (f x) (g y))) (usedfor e))").map(_._4))

  @Test def marksADocumentThatDoesNotReadAndClearsTheMarkOnceMended(): Unit = {
    // The error sits at column 12, on the (foo) form. The didChange that follows supplies valid
    // text, and the clear plus the re-check leave an empty last publish.
    assertEquals(List((0, 12, DiagnosticSeverity.Error, "unknown form")), open("(variables) (foo)"))
    documents.didChange(new DidChangeTextDocumentParams(new VersionedTextDocumentIdentifier(uri, 2),
      List(new TextDocumentContentChangeEvent("(theorem t () ((p x)))")).asJava))
    assertEquals(Nil, shown)
  }

  @Test def warnsAboutGlobalContractsWithoutSpecificationOrInstance(): Unit =
    // Only the text before " but " is compared. Theorem t is marked at its lemma name l (1, 41),
    // declaration p at its l (0, 40), and theorem u, which gives a spec, is not marked.
    assertEquals(List((1, 41, "Annotation in theorem 't' is defined for global application"), (0, 40, "Annotation in declaration 'p' is defined for global application")),
      open("(procedure p () () (annotate ((contract l global)) (skip)))\n(theorem t () ((box (annotate ((contract l global))) (p))))\n" +
        "(theorem u () ((box (annotate ((contract l global (spec s)))) (p))))").map(d => (d._1, d._2, d._4.split(" but ")(0))))

  private def at(line: Int, column: Int) = (new TextDocumentIdentifier(uri), new Position(line, column))

  @Test def hoversOverADeclaredVariable(): Unit = {
    open(declared + "(theorem t () ((= (f x) (g x))))")
    // Column 27 is the x in (g x), declared as nat; column 24 is the parenthesis before g, where
    // no token is found.
    val (document, position) = at(1, 27)
    assertEquals("**Variable** &nbsp; x : nat", documents.hover(new HoverParams(document, position)).get.getContents.getRight.getValue)
    assertNull(documents.hover(new HoverParams(document, new Position(1, 24))).get)
  }

  @Test def highlightsEveryOccurrenceOfAVariable(): Unit = {
    open(declared + "(theorem t () ((= (f x) (g y x))))")
    // Column 21 is the first x; the y at 27 is not an occurrence of it, so it is not highlighted.
    val (document, position) = at(1, 21)
    assertEquals(List(21, 29), documents.documentHighlight(new DocumentHighlightParams(document, position)).get.asScala.toList.map(_.getRange.getStart.getCharacter))
  }

}
