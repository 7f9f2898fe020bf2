package kiv.signature

import java.util
import scala.jdk.CollectionConverters._

import kiv.expr.{Type, Xov}

/** A signature as a table from symbols to the entries with that symbol, with the variables of
  * each type (the typemap). */
class Currentsig extends util.HashMap[Symbol, List[Sigentry]] {
  private val typemap = new util.HashMap[Type, List[Xov]]()

  override def clone(): Currentsig = {
    val csig = new Currentsig
    csig.putAll(this)
    csig.typemap.putAll(typemap)
    csig
  }

  /** adds the entry under sym unless it is there */
  def cursigadjoin(sym: Symbol, entry: Sigentry): Unit = {
    val entries = getOrDefault(sym, Nil)
    if (!entry.memberOf(entries)) put(sym, entry :: entries)
  }

  /** the variables of the type, static or flexible */
  def getFromTypemap(ty: Type, flexp: Boolean): List[Xov] =
    typemap.getOrDefault(ty, Nil).filter(_.flexiblep == flexp)

  def addToTypemap(x: Xov): Unit = {
    val xs = typemap.getOrDefault(x.typ, Nil)
    if (!xs.contains(x)) typemap.put(x.typ, xs :+ x)
  }

  def toParsersig(extras: List[Any]): Parsersig = Parsersig(clone(), extras)

  /** every entry of this signature is in csig, is kept in every signature, or is one of the
    * variables vars (a list, or a list of lists); else the reason why not */
  def csigs_over_csig_reasonp(vars: List[?], csig: Currentsig): (Boolean, String) = {
    val allowed = vars.flatMap { case l: List[?] => l; case x => List(x) }
    val missing = values.asScala.toList.flatten.distinct.filterNot(e =>
      e.memberOf(csig.getOrDefault(e.entrysym, Nil)) || GlobalSig.entry_has_keepflag(e) || allowed.contains(e))
    if (missing.isEmpty) (true, "")
    else (false, "Not in the signature: " + missing.map(e => kiv.printer.Prettyprint.pp(e)).mkString(", "))
  }
  def csig_over_csigp(vars: List[Xov], csig: Currentsig): Boolean = csigs_over_csig_reasonp(vars, csig)._1
}

object Currentsig {
  def empty_currentsig: Currentsig = new Currentsig

  def cursig_adjoin(sym: Symbol, entry: Sigentry, sht: Currentsig): Currentsig = {
    sht.cursigadjoin(sym, entry)
    sht
  }

  /** the signature of a proof tree or of a list of proof extras */
  def cursig(x: Any): Currentsig = x match {
    case t: kiv.proof.Tree => t.cursig(empty_currentsig)
    case l: List[?] => l.foldRight(empty_currentsig) {
      case (pe: kiv.proof.Proofextra, s) => pe.cursig(s)
      case (_, s) => s
    }
    case _ => empty_currentsig
  }

  def cursig_list[A](f: (A, Currentsig) => Currentsig, li: List[A], sht: Currentsig): Currentsig =
    li.foldRight(sht)(f)
}
