/*
 * Collects diagnostics per document URI in one shared buffer and sends them to the language
 * client. publishDiagnostic adds an entry and then resends the whole list kept for that URI, while
 * clearDiagnostics drops that URI's entries and sends an empty list.
 */
package languageserver.providers

import java.net.URI
import java.util

import languageserver.KIVLanguageServer
import org.eclipse.lsp4j.{Diagnostic, DiagnosticSeverity, PublishDiagnosticsParams, Range}

import scala.collection.mutable.ArrayBuffer

object MarkerProvider {

  var allDiagnostics = new ArrayBuffer[(URI, Diagnostic)]()

  /**
   * Shorthand that reports the message at Error severity.
   */
  def publishDiagnostic(message: String, range: Range, uri: URI): Unit = publishDiagnostic(message, range, uri, DiagnosticSeverity.Error)

  def publishDiagnostic(message: String, range: Range, uri: URI, severity: DiagnosticSeverity): Unit = {
    // The message text is passed both as the diagnostic's message and as its source.
    val diagnostic = new Diagnostic(range, message, severity, message)
    // Kept until clearDiagnostics removes the entries of its uri.
    allDiagnostics += ((uri, diagnostic))
    // The LSP client replaces a file's diagnostics on each publish, so every diagnostic kept for the
    // uri is sent.
    val diagnosticList: java.util.List[Diagnostic] = new util.ArrayList[Diagnostic](util.Arrays.asList(allDiagnostics.collect { case (`uri`, d) => d }.toSeq: _*))
    val publishDiagnosticsParams = new PublishDiagnosticsParams(uri.toString, diagnosticList)
    KIVLanguageServer.logInfoMessage("publishing Diagnostic: " + message)
    KIVLanguageServer.languageClient.publishDiagnostics(publishDiagnosticsParams)
  }

  def clearDiagnostics(uri: URI): Unit = {
    allDiagnostics.filterInPlace(_._1 != uri)
    // An empty list makes the client remove every diagnostic it shows for that file.
    val publishDiagnosticsParams = new PublishDiagnosticsParams(uri.toString, new util.ArrayList[Diagnostic]())
    KIVLanguageServer.languageClient.publishDiagnostics(publishDiagnosticsParams)
  }

}
