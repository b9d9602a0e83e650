package languageserver.util

import kiv.parser.Location
import org.eclipse.lsp4j.{Position, Range}

object Utilities {
  /**
    * @return A Range without any content.
    */
  def createZeroRange(): Range = {
    new Range(new Position(0,0), new Position(0,0))
  }

  def locationToRange(kivLocation: Location): Range = {
    val start = new Position(kivLocation.line, kivLocation.column)
    // We simply assume that no Tokens span multiple lines ...
    val end = new Position(kivLocation.line, kivLocation.column + kivLocation.length)
    new Range(start, end)
  }

}
