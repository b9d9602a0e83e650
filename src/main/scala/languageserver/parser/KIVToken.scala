package languageserver.parser

import org.eclipse.lsp4j.{MarkupContent, Position}
import kiv.parser.Location

/**
  * Wrapper class to represent identifiers in KIV.
  *
  */
abstract class KIVToken() {

  val location: Location

  val canHighlight: Boolean = false

  def isOccurrenceOf(token: KIVToken): Boolean = false

  def stringPresentation: String

  def hoverContent: MarkupContent

  /**
    * Checks if this token is before the other token.
    *
    * @param other The token to compare with.
    */
  def <(other: KIVToken): Boolean = {
    // Orders by line, then column, then length, so at the same start the shorter token sorts
    // first.
    location.line < other.location.line ||
    location.line == other.location.line && location.column < other.location.column ||
    location.line == other.location.line && location.column == other.location.column && location.length < other.location.length
  }

  /**
   * The span is half-open: column 3 with length 2 matches characters 3 and 4, not 5.
   */
  def containsPosition(pos: Position): Boolean = {
    pos.getLine == location.line &&
    location.column <= pos.getCharacter &&
    pos.getCharacter < location.column + location.length
  }

}
