package languageserver

import org.eclipse.lsp4j.{MessageParams, MessageType}
import org.eclipse.lsp4j.services.LanguageClient

object KIVLanguageServer {

  var languageClient: LanguageClient = _

  def logInfoMessage(message: String): Unit = languageClient.logMessage(new MessageParams(MessageType.Info, message))

}
