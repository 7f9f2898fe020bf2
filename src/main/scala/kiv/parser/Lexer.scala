package kiv.parser

import zentelio.printer.Location
import zentelio.util.Parsererror

/** A token: its kind, its text and where it stands. */
case class Token(kind: Token.Kind, text: String, loc: Location) {
  def is(s: String): Boolean = (kind == Token.Ident || kind == Token.Sym) && text == s
  def end: Int = loc.position + loc.length
}

object Token {
  sealed abstract class Kind
  case object Ident extends Kind
  case object Sym extends Kind
  case object Num extends Kind
  case object Str extends Kind
  case object Mv extends Kind
  case object EOF extends Kind
}

/** Splits a text into tokens (their locations count lines and columns from 0). Identifiers may
  * contain letters, digits, _ ? ! # and inner dashes
  * (tl-dnf); $name is a metavariable; \X, \||nf> and the like are backslash symbols; brackets and
  * , ; . are single symbols ([: and [] excepted); other operator characters form one symbol; ' and ''
  * after a term are primes. Comments run from // to the end of the line, or from /* to */; /*@ and @*/ enclose annotations. */
object Lexer {
  private val single = Set('(', ')', '[', ']', '{', '}', ',', ';', '.')
  private val opchars = "+-*/<>=:|&~^%#@!?".toSet
  private def identstart(c: Char) = Character.isLetter(c) || c == '_'
  private def identpart(c: Char) = Character.isLetterOrDigit(c) || c == '_' || c == '?' || c == '!' || c == '#'

  def tokenize(text: String): Vector[Token] = {
    val toks = Vector.newBuilder[Token]
    var i = 0; var line = 0; var linestart = 0
    val n = text.length
    def loc(start: Int) = Location(line, start - linestart, start, i - start)
    def at(k: Int): Char = if (k < n) text(k) else '\u0000'
    def add(kind: Token.Kind, start: Int) = toks += Token(kind, text.substring(start, i), loc(start))
    while (i < n) {
      val c = text(i)
      val start = i
      if (c == '\n') { i += 1; line += 1; linestart = i }
      else if (Character.isWhitespace(c)) i += 1
      else if (c == '/' && at(i + 1) == '/') { while (i < n && text(i) != '\n') i += 1 }
      else if (c == '/' && at(i + 1) == '*' && at(i + 2) == '@') { i += 3; add(Token.Sym, start) }
      else if (c == '/' && at(i + 1) == '*') {
        i += 2
        while (i < n && !(text(i) == '*' && at(i + 1) == '/')) { if (text(i) == '\n') { line += 1; linestart = i + 1 }; i += 1 }
        i += 2
      }
      else if (identstart(c)) {
        i += 1
        while (i < n && (identpart(text(i)) || (text(i) == '-' && identstart(at(i + 1)) && identpart(text(i - 1))))) i += 1
        add(Token.Ident, start)
      }
      else if (c == '$') {
        i += 1
        while (i < n && (Character.isLetterOrDigit(text(i)) || text(i) == '_')) i += 1
        add(Token.Mv, start)
      }
      else if (Character.isDigit(c)) { while (i < n && Character.isDigit(text(i))) i += 1; add(Token.Num, start) }
      else if (c == '"') {
        val sb = new StringBuilder
        i += 1
        while (i < n && text(i) != '"') {
          if (text(i) == '\\' && i + 1 < n) { i += 1; sb += (text(i) match { case 'n' => '\n'; case 't' => '\t'; case x => x }) }
          else sb += text(i)
          i += 1
        }
        if (i >= n) throw Parsererror("String not closed", loc(start))
        i += 1
        toks += Token(Token.Str, sb.toString, loc(start))
        for (k <- start until i if text(k) == '\n') { line += 1; linestart = k + 1 }
      }
      else if (c == '\\') {
        i += 1
        while (i < n && "<|>:".contains(text(i))) i += 1
        while (i < n && Character.isLetter(text(i))) i += 1
        if (at(i) == '>' && i > start + 1 && text(i - 1) != '>' && text.substring(start + 1, i).exists(_ == '|')) i += 1
        add(Token.Sym, start)
      }
      else if (c == '\'') { i += 1; if (at(i) == '\'') i += 1; add(Token.Sym, start) }
      else if (c == '[' && (at(i + 1) == ':' || at(i + 1) == ']')) { i += 2; add(Token.Sym, start) }
      else if (single(c)) { i += 1; add(Token.Sym, start) }
      else if ((c == '+' || c == '-') && at(i + 1) == '1' && !Character.isLetterOrDigit(at(i + 2)) &&
               (i == 0 || Character.isWhitespace(text(i - 1)))) { i += 2; add(Token.Sym, start) }
      else if (opchars(c)) { while (i < n && opchars(text(i))) i += 1; add(Token.Sym, start) }
      else { i += 1; add(Token.Sym, start) }
    }
    i = n
    toks += Token(Token.EOF, "", Location(line, i - linestart, i, 0))
    toks.result()
  }
}
