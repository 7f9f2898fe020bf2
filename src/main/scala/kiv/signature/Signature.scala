package kiv.signature

import kiv.expr.{Op, TyCo, Xov}
import kiv.prog.Proc
import kiv.util.KivType

/** The symbols a specification declares: sorts, operations, procedures and variables. */
case class Signature(sortlist: List[TyCo], oplist: List[Op], proclist: List[Proc], varlist: List[Xov]) extends KivType
  with kiv.spec.ApplyMorphismSignature
{
  def entries: List[Sigentry] = sortlist ::: oplist ::: proclist ::: varlist

  def signature_union(other: Signature): Signature =
    Signature((sortlist ::: other.sortlist).distinct, (oplist ::: other.oplist).distinct,
      (proclist ::: other.proclist).distinct, (varlist ::: other.varlist).distinct)

  /** the same signature with other variables */
  def replvars(vars: List[Xov]): Signature = copy(varlist = vars)

  def signature_equalp(other: Signature): Boolean =
    sortlist.toSet == other.sortlist.toSet && oplist.toSet == other.oplist.toSet &&
      proclist.toSet == other.proclist.toSet && varlist.toSet == other.varlist.toSet

  private def into(csig: Currentsig): Currentsig = {
    entries.foreach(e => GlobalSig.add_csig_entry_unchecked(e, csig))
    csig
  }
  /** the entries of this signature */
  def toCurrentsig: Currentsig = into(Currentsig.empty_currentsig)
  /** the entries of this signature and the predefined ones that are kept in every signature */
  def toCurrentsigWithKeep: Currentsig = into(GlobalSig.empty_sig())
}

/** A signature with the comments of its declarations. */
case class Csignature(sortcommentlist: List[(TyCo, String)], opcommentlist: List[(Op, String)],
                      proccommentlist: List[(Proc, String)], varcommentlist: List[(Xov, String)],
                      comment: List[String]) extends KivType {
  def csigtosig: Signature =
    Signature(sortcommentlist.map(_._1), opcommentlist.map(_._1), proccommentlist.map(_._1), varcommentlist.map(_._1))
}

/** The predefined signature. */
object SigdefConstrs {
  def predef_sig: Signature = Signature(GlobalSig.predef_sorts, GlobalSig.bool_rops.collect { case op: Op => op }, Nil, Nil)
}

/** New variables for given ones. */
object DefNewSig {
  /** for each variable of vars a new one of the same type and flexibility, clashing with none of
    * used and forbidden */
  def new_xov_list(vars: List[Xov], used: List[Xov], forbidden: List[Xov], mk_current: Boolean): List[Xov] =
    kiv.expr.Variables.get_new_vars_for_types(vars.map(_.typ), vars.map(_.flexiblep), used, forbidden, mk_current)
}
