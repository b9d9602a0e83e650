package languageserver.providers

import java.net.URI
import java.util

import languageserver.KIVLanguageServer
import org.eclipse.lsp4j.{Diagnostic, DiagnosticSeverity, PublishDiagnosticsParams, Range}

import scala.collection.mutable.ArrayBuffer

object MarkerProvider {

  var allDiagnostics = new ArrayBuffer[Diagnostic]()

  def publishDiagnostic(message: String, range: Range, uri: URI): Unit = publishDiagnostic(message, range, uri, DiagnosticSeverity.Error)

  def publishDiagnostic(message: String, range: Range, uri: URI, severity: DiagnosticSeverity): Unit = {
    val diagnostic = new Diagnostic(range, message, severity, message)
    // Kept for the whole run; clearDiagnostics does not remove entries from it.
    allDiagnostics += diagnostic
    // The LSP client replaces a file's diagnostics on each publish, so only this latest one stays
    // shown for the uri.
    val diagnosticList: java.util.List[Diagnostic] = new util.ArrayList[Diagnostic](util.Arrays.asList(diagnostic))
    val publishDiagnosticsParams = new PublishDiagnosticsParams(uri.toString, diagnosticList)
    KIVLanguageServer.logInfoMessage("publishing Diagnostic: " + message)
    KIVLanguageServer.languageClient.publishDiagnostics(publishDiagnosticsParams)
  }

  def clearDiagnostics(uri: URI): Unit = {
    // An empty list tells the client to drop every marker for the file.
    val publishDiagnosticsParams = new PublishDiagnosticsParams(uri.toString, new util.ArrayList[Diagnostic]())
    KIVLanguageServer.languageClient.publishDiagnostics(publishDiagnosticsParams)
  }

}
