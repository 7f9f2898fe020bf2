/*
 * Turns parsed variable, operation and procedure declarations into term-level objects with the
 * parser's constructors, converting pretypes to types for operations.
 */
package kiv.signature

import kiv.parser.{PreSigOp, PreSigProc, PreSigVar}

trait SigdefConstrsVardef {
  this: PreSigVar =>
  def vardeftovar = kiv.expr.OpXovConstrs.mkxov(symloc.sym)
}

trait SigdefConstrsParserActions {
  this: kiv.parser.Parse =>

  def opdeftoop(od:PreSigOp) =
    makeparsedop(od.opdefsym, pretypetotype(od.pretype))
  def procdeftoproc(pd:PreSigProc) = mkparsedproc(pd.symloc.sym);
  def vardeftovar(vd:PreSigVar) = mkparsedxov(vd.symloc.sym)
  /**
   * Same construction as opdeftoop, applied to pod.
   */
  def popdeftopop(pod:PreSigOp) =
    makeparsedop(pod.opdefsym, pretypetotype(pod.pretype));
}
