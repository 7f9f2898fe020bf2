/*
 * Represents spans of source text by line, column, character offset and length, and merges them:
 * appending two spans gives the smallest span covering both, with the all-zero ZeroLocation acting
 * as identity. Implicit wrappers lift that merge to optional spans and lists of them, and
 * SourceLocation uses it to combine a node's listed spans with its mutable pp_mixin span. The
 * integer, string and symbol wrappers pair a value with its span and print only the value.
 */
package zentelio.printer

import zentelio.util.KivType

case class Location (line: Int, column: Int, position: Int, length: Int)
     extends KivType {

    override
    def prep (container: Any, pos: Int, pe: Prepenv): Prepobj =
        pe.prep_rawstring (this.toString, pos)

    override
    def toString = s"Loc(line=$line,col=$column, len=$length)"

    def end_position = position + length

    infix
    def  append (that: Location): Location = (this, that) match {
        case (ZeroLocation, ZeroLocation) => ZeroLocation
        case (_, ZeroLocation) => Location (line, column, position, length)
        case (ZeroLocation, _) => Location (that.line, that.column, that.position, that.length)
        case (_, _) =>
            val end = Math.max (that.end_position, this.end_position)
            val pos = Math.min (that.position,     this.position)
            val (lin, col) = if (this.line < that.line) (this.line, this.column)
                         else if (this.line == that.line) (this.line, Math.min (this.column, that.column))
                         else (that.line, that.column)

            Location (lin, col, pos, end - pos)
    }

    def ++ (that: Location) = this append that

    /**
     * Only the length shrinks, and ZeroLocation stays zero.
     */
    def - (n: Int): Location = this match {
        case ZeroLocation => ZeroLocation
        case _ => Location (line, column, position, length - n)
    }

    def toRange = position until position + length

    /**
     * Half-open: position is inside but position + length is not, and ZeroLocation contains
     * nothing.
     */
    infix def contains (pos: Int) = this match {
        case ZeroLocation => false
        case _ if position <= pos && pos < position + length => true
        case _ => false
    }

}

object ZeroLocation extends Location (0, 0, 0, 0)

object Location {
    final implicit class OptLocation (val location: Option[Location]) extends AnyVal {

        /**
         * Concatenating the two Options yields zero, one or two spans, so reduceOption gives None,
         * the lone span or their merge.
         */
        def  append (that: Option[Location]): Option[Location] = (location ++ that) reduceOption (_ append _)

        def ++ (that: Option[Location]): Option[Location] = this append that
    }

    final implicit class ListLocation (val locations: List[Option[Location]]) extends AnyVal {
        def appendflatten: Option[Location] = locations.foldLeft (Option.empty[Location]) (_ ++ _)
    }

}

sealed
abstract class AnySymAndLocation extends KivType {
    val loc: Location
}

case class IntAndLocation (int: BigInt, loc: Location)
     extends AnySymAndLocation {

    override
    def prep (container: Any, pos: Int, pe: Prepenv): Prepobj =
        pe.prep_hstring (int.toString, pos)

    override
    def toString = int.toString

    def smallint = int.toInt
}

object EmptyComment extends StringAndLocation ("", ZeroLocation)

case class StringAndLocation (str: String, loc: Location)
     extends AnySymAndLocation {

    override
    def prep (container: Any, pos: Int, pe: Prepenv): Prepobj =
        pe.prep_hstring (str, pos)

    override
    def toString = str
}

case class SymbolAndLocation (sym: Symbol, loc: Location)
     extends AnySymAndLocation {

    override
    def prep (container: Any, pos: Int, pe: Prepenv): Prepobj =
        pe.prep_hstring (sym.name, pos)

    override
    def toString = sym.name
}

trait SourceLocation {

    def locations: List[Location] = Nil
    var pp_mixin: Location = ZeroLocation

    /**
     * With no listed spans, a non-zero pp_mixin is the only source; otherwise it is merged in,
     * which changes nothing when it is zero.
     */
    final
    def location: Option[Location] =
        if (locations.isEmpty)
            if (pp_mixin == ZeroLocation) None else Some (pp_mixin)
        else
            Some ((locations reduce (_ ++ _)) ++ pp_mixin)
}

trait CurrentRegexMatch {
    def yytext(): String
}
