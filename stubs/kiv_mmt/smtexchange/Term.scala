// Stand-in for outside code: a small working replacement of the SMT exchange terms of kiv_mmt.smtexchange
// (the original library cannot be had). It offers only what the project calls: the term classes, their
// SMT-LIB 2 text and a reader for the S-expressions a solver answers with.
package kiv_mmt.smtexchange

import java.io.Reader

/** An SMT-LIB term or S-expression exchanged with a solver. */
trait Term {
  /** the term as SMT-LIB text; an App without arguments is its bare symbol */
  def smt: String
  /** the term sent as a command: an App is always in parentheses, its head (a command) bare, e.g. (check-sat) */
  def command: String = smt
  override def toString: String = smt
}

/** An SMT-LIB symbol or keyword; printed bare when it is a simple symbol (no reserved word), numeral or keyword,
  * else as |name|. */
case class Symbol(name: String) {
  def smt: String = if (Symbol.bare(name)) name else "|" + name.replace("|", "¦").replace("\\", "/") + "|"
}

object Symbol {
  private val simple = "[a-zA-Z~!@$%^&*_+=<>.?/\\-][a-zA-Z0-9~!@$%^&*_+=<>.?/\\-]*".r
  private val numeral = "[0-9]+(\\.[0-9]+)?".r
  private val keyword = ":[a-zA-Z0-9~!@$%^&*_+=<>.?/\\-]+".r
  /** the reserved words of SMT-LIB 2.6 but ! and _ (the syntax of annotations and indexed names) */
  private val reserved: Set[String] = Set("as", "BINARY", "DECIMAL", "exists", "HEXADECIMAL", "forall", "let", "match",
    "NUMERAL", "par", "STRING", "assert", "check-sat", "check-sat-assuming", "declare-const", "declare-datatype",
    "declare-datatypes", "declare-fun", "declare-sort", "define-fun", "define-fun-rec", "define-funs-rec",
    "define-sort", "echo", "exit", "get-assertions", "get-assignment", "get-info", "get-model", "get-option",
    "get-proof", "get-unsat-assumptions", "get-unsat-core", "get-value", "pop", "push", "reset",
    "reset-assertions", "set-info", "set-logic", "set-option")
  def bare(name: String): Boolean =
    (simple.matches(name) && !reserved(name)) || numeral.matches(name) || keyword.matches(name)
}

/** An attribute :keyword value of an annotated term. */
case class Attribute(keyword: String, value: Option[Term] = None) {
  def smt: String = ":" + keyword + value.map(" " + _.smt).getOrElse("")
}

/** A function application (a constant or symbol when args is empty); attributes make it (! (f args) :k v). */
case class App(fun: Symbol, args: List[Term] = Nil, attributes: List[Attribute] = Nil) extends Term {
  private def plain: String = if (args.isEmpty) fun.smt else args.map(_.smt).mkString("(" + fun.smt + " ", " ", ")")
  def smt: String = if (attributes.isEmpty) plain else "(! " + plain + " " + attributes.map(_.smt).mkString(" ") + ")"
  override def command: String =
    if (attributes.isEmpty) (fun.name :: args.map(_.smt)).mkString("(", " ", ")") else smt
}

/** A numeral; negative ones are printed as (- n). */
case class Numeral(value: BigInt) extends Term {
  def smt: String = if (value < 0) "(- " + (-value).toString + ")" else value.toString
}

/** A string literal. */
case class StringLit(value: String) extends Term {
  def smt: String = "\"" + value.replace("\"", "\"\"") + "\""
}

/** A quantifier or let: (kind ((x S) ...) body). */
case class Binder(kind: String, vars: List[(Symbol, Term)], body: Term) extends Term {
  def smt: String = vars.map(v => "(" + v._1.smt + " " + v._2.smt + ")").mkString("(" + kind + " (", " ", ") " + body.smt + ")")
}

/** Any other parenthesized S-expression, e.g. an unsat core or a model as the solver returns it. */
case class SList(elems: List[Term]) extends Term {
  def smt: String = elems.map(_.smt).mkString("(", " ", ")")
}

/**
 * Reads S-expressions one at a time from a solver's output. Atoms become App(Symbol(..)), numerals Numeral,
 * strings StringLit, parenthesized expressions SList. next() is None at the end of the stream.
 */
class SExprReader(in: Reader) {
  private var peeked: Int = -2
  private def peek(): Int = { if (peeked == -2) peeked = in.read(); peeked }
  private def take(): Int = { val c = peek(); peeked = -2; c }

  private def skipSpace(): Unit = {
    var c = peek()
    while (c != -1 && (Character.isWhitespace(c) || c == ';')) {
      if (c == ';') { while (c != -1 && c != '\n') { take(); c = peek() } }
      else { take(); c = peek() }
    }
  }

  def next(): Option[Term] = {
    skipSpace()
    peek() match {
      case -1 => None
      case '(' =>
        take()
        var elems: List[Term] = Nil
        skipSpace()
        while (peek() != ')') {
          next() match {
            case Some(t) => elems = t :: elems
            case None => return None
          }
          skipSpace()
        }
        take()
        Some(SList(elems.reverse))
      case ')' => take(); next()
      case '"' =>
        take()
        val sb = new StringBuilder
        var done = false
        while (!done) {
          val c = take()
          if (c == -1) done = true
          else if (c == '"') { if (peek() == '"') { take(); sb.append('"') } else done = true }
          else sb.append(c.toChar)
        }
        Some(StringLit(sb.toString))
      case '|' =>
        take()
        val sb = new StringBuilder
        var c = take()
        while (c != -1 && c != '|') { sb.append(c.toChar); c = take() }
        Some(App(Symbol(sb.toString)))
      case _ =>
        val sb = new StringBuilder
        var c = peek()
        while (c != -1 && !Character.isWhitespace(c) && c != '(' && c != ')' && c != '"' && c != ';') {
          sb.append(take().toChar); c = peek()
        }
        val s = sb.toString
        if (s.forall(_.isDigit)) Some(Numeral(BigInt(s))) else Some(App(Symbol(s)))
    }
  }
}

object SExprReader {
  /** all S-expressions of a text */
  def parseAll(text: String): List[Term] = {
    val r = new SExprReader(new java.io.StringReader(text))
    Iterator.continually(r.next()).takeWhile(_.isDefined).map(_.get).toList
  }
}
