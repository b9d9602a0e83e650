/*
 * Runs a Language Server Protocol server for KIV documents over standard input and output using
 * lsp4j. Every open or change re-parses the whole text, clears the document's markers and
 * publishes either the parse error or every analyzer warning. After a successful parse it also
 * stores the document's variable occurrences under its URI, and hover and highlight look up the
 * token under the cursor there. All state lives in this singleton: the client that connect sets,
 * the per-URI token map and the shutdown flag that exit reads.
 */
package languageserver

import java.net.URI
import java.util
import java.util.concurrent.CompletableFuture

import kiv.parser.{ParseException, Parser}
import languageserver.analyzers.Analyzer
import languageserver.parser.{DeclaredVariableToken, KIVToken, UndeclaredVariableToken}
import languageserver.providers.MarkerProvider
import languageserver.util.Utilities
import org.eclipse.lsp4j._
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.{LanguageClient, LanguageClientAware, LanguageServer, TextDocumentService, WorkspaceService}

import scala.jdk.CollectionConverters._

/** The language server: checks documents with the analyzers and answers hover and highlight. */
object KIVLanguageServer extends LanguageServer with LanguageClientAware {

  /**
   * Null, the `_` default, until connect runs, so logInfoMessage fails if it is called before
   * then.
   */
  var languageClient: LanguageClient = _

  /**
   * Set only by shutdown; exit turns true into exit code 0 and false into 1.
   */
  private var shutdownRequested = false

  /** The variable tokens of each open document, ordered by `<`. */
  private var tokens = Map[String, List[KIVToken]]()

  /**
   * Blocks on the listening future until the message loop ends, then exits with a code that shows
   * whether a shutdown request came first.
   */
  def main(args: Array[String]): Unit = {
    val launcher = LSPLauncher.createServerLauncher(this, System.in, System.out)
    connect(launcher.getRemoteProxy)
    launcher.startListening().get()
    exit()
  }

  def logInfoMessage(message: String): Unit = languageClient.logMessage(new MessageParams(MessageType.Info, message))

  override def connect(client: LanguageClient): Unit = languageClient = client

  /**
   * Full sync means every didChange carries the complete text, which check re-parses from scratch;
   * hover and highlight are the only other features announced.
   */
  override def initialize(params: InitializeParams): CompletableFuture[InitializeResult] = {
    val capabilities = new ServerCapabilities()
    capabilities.setTextDocumentSync(TextDocumentSyncKind.Full)
    capabilities.setHoverProvider(true)
    capabilities.setDocumentHighlightProvider(true)
    CompletableFuture.completedFuture(new InitializeResult(capabilities))
  }

  override def shutdown(): CompletableFuture[AnyRef] = {
    shutdownRequested = true
    CompletableFuture.completedFuture(null)
  }

  override def exit(): Unit = System.exit(if (shutdownRequested) 0 else 1)

  override def getWorkspaceService: WorkspaceService = null

  /** Clears the document's markers, parses it and publishes its parse error or the analyzers' warnings. */
  private def check(uri: String, text: String): Unit = {
    val documentUri = new URI(uri)
    MarkerProvider.clearDiagnostics(documentUri)
    // Cleared before parsing, so after a parse error hover and highlight find nothing rather than
    // positions from the previous text.
    tokens += uri -> Nil
    try {
      val document = Parser.parse(text)
      val spec = document.spec
      // Warnings are grouped by analyzer in the order of Analyzer.all, and within each analyzer
      // theorem warnings come before declaration warnings.
      val warnings = Analyzer.all.flatMap(analyzer =>
        spec.theorems.flatMap(analyzer.checkTheorem(_, spec)) ++ spec.declarations.flatMap(analyzer.checkDeclaration(_, spec)))
      for (warning <- warnings)
        MarkerProvider.publishDiagnostic(warning.message, Utilities.locationToRange(warning.location), documentUri, DiagnosticSeverity.Warning)
      // An occurrence counts as declared only if its Xov, name and type together, is among the
      // declared variables; sorting matters because tokenAt takes the first match.
      tokens += uri -> document.prexovs.map(prexov =>
        if (spec.variables.contains(prexov.xov)) DeclaredVariableToken(prexov) else UndeclaredVariableToken(prexov)).sortWith(_ < _)
    } catch {
      case e: ParseException =>
        // A parse error without a location, raised at the end of the text, is placed at the zero
        // range.
        MarkerProvider.publishDiagnostic(e.message, e.location.map(Utilities.locationToRange).getOrElse(Utilities.createZeroRange()), documentUri)
    }
  }

  private def tokenAt(params: TextDocumentPositionParams): Option[KIVToken] =
    // An unknown or closed URI gives Nil and so None.
    tokens.getOrElse(params.getTextDocument.getUri, Nil).find(_.containsPosition(params.getPosition))

  override val getTextDocumentService: TextDocumentService = new TextDocumentService {

    override def didOpen(params: DidOpenTextDocumentParams): Unit = check(params.getTextDocument.getUri, params.getTextDocument.getText)

    override def didChange(params: DidChangeTextDocumentParams): Unit =
      // Only the last change is read, because under full sync it holds the whole new text.
      check(params.getTextDocument.getUri, params.getContentChanges.get(params.getContentChanges.size - 1).getText)

    override def didClose(params: DidCloseTextDocumentParams): Unit = {
      tokens -= params.getTextDocument.getUri
      MarkerProvider.clearDiagnostics(new URI(params.getTextDocument.getUri))
    }

    override def didSave(params: DidSaveTextDocumentParams): Unit = ()

    override def hover(params: HoverParams): CompletableFuture[Hover] =
      // With no token under the cursor the future completes with null, which the protocol reads as
      // no hover.
      CompletableFuture.completedFuture(tokenAt(params).map(token => new Hover(token.hoverContent)).orNull)

    override def documentHighlight(params: DocumentHighlightParams): CompletableFuture[util.List[_ <: DocumentHighlight]] = {
      // The tokens(...) lookup cannot miss, because tokenAt already found a token in that list.
      // For example, with the cursor on x at column 21 in "(g y x)", the highlights are at 21 and
      // 29.
      val highlights = tokenAt(params).filter(_.canHighlight).toList.flatMap(token =>
        tokens(params.getTextDocument.getUri).filter(_.isOccurrenceOf(token)).map(other => new DocumentHighlight(Utilities.locationToRange(other.location))))
      CompletableFuture.completedFuture(highlights.asJava)
    }
  }

}
