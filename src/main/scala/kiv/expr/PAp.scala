/*
 * Treats a procedure applied to an argument list as a term typed by the procedure's result type;
 * removing labels, assertions or ghosts returns it unchanged, and only precall_to_call can rebuild
 * it, through its argument list.
 */
package kiv.expr

import kiv.prog.{Apl, Call, EqualmodAssertionsPAp, Proc, RmGhostProcType}
import kiv.signature.Currentsig

/** A procedure application used as a term: the procedure's result. */
case class PAp(proc: Proc, apl: Apl) extends PExpr
  with EqualmodAssertionsPAp
  with kiv.tl.SafePAp
  with kiv.tl.TLFctPAp
  with kiv.rule.EquationPAp
  with kiv.latex.LatexSequentPAp
  with kiv.spec.ApplyMorphismPAp
{
  override def papp = true
  def typ: Type = proc.proctype.resulttype
  def optreturntype: Option[Type] = None
  /**
   * The signature grows in three steps: first the procedure type's entries, then the argument
   * list's, then the procedure itself under its symbol.
   */
  def cursig(sht: Currentsig): Currentsig = Currentsig.cursig_adjoin(proc.procsym, proc, apl.cursig(proc.proctype.cursig(sht)))
  def currentsig: Currentsig = cursig(Currentsig.empty_currentsig)
  def calls: List[Call] = Nil
  def get_procnames: List[Proc] = List(proc)
  def precalled_procsyms: List[Symbol] = Nil
  def removeLabelsAndAssertions(p: Proc): PExpr = this
  def precall_to_call(call_li: List[Call], dataasmContext: Option[(String, Boolean)]): PExpr = {
    val rapl = apl.precall_to_call(call_li, dataasmContext)
    // Reference equality keeps this same object when the argument list comes back unchanged.
    if (rapl eq apl) this else PAp(proc, rapl)
  }
  def rmGhost(ghostvars: List[Xov], rmGhostProcTypes: Map[Proc, RmGhostProcType]): PExpr = this
}
