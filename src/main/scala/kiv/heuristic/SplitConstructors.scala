package kiv.heuristic

import kiv.proof.*
import kiv.kivstate.Devinfo
import kiv.rule.*
import kiv.expr.*
import kiv.proof.Seq
import kiv.spec.*
import zentelio.util.*
import zentelio.util.Basicfuns.*

/*
 * The heuristic init_h_splitconstructors saves with the following parameters:
 *   the pats, constructors and the patvar, divided into classes for each function symbol occuring there.
 * The heuristic h_splitconstructors uses the constructorcut rule with a pat patvar proposal
 * unless there is some fma x = c in the antecendent where x is the patvar used in the proposal and
 * c is one of the above constructors.
 */

object SplitConstructors {

  def init_h_splitconstructors(devinfo : Devinfo) : Devinfo = {
    val sysinfo = devinfo.devinfosysinfo
    val base = devinfo.devinfobase
    val unit_name = devinfo.devinfounitname

    val newsysinfo =
      orl({sysinfo.get_heuristic_info("split constructors")
           sysinfo},
          {val specbases = sysinfo.sysdatas.speclemmabases
           val locrd = base.recdefs_of_base(unit_name, specbases, devinfo.devinfodvg)
           val subrd = specbases.flatMap(spb => spb.speclbbases.flatMap(ilb => ilb.instlbrecdefs))
           val allfundefs= (locrd:::subrd).flatMap(rd => rd.optfundef)

           val constructorcutMap : scala.collection.mutable.HashMap[Op, List[(Expr, Gen, Xov, List[(Expr, Expr)])]] =
             new scala.collection.mutable.HashMap() // op --> splitinfo = (term, gen, Xov, constrrews)
           for (FunDef(op, _, _, constructorcuts, _) <- allfundefs; (pat, vari, gen, splitonly, constrrews) <-constructorcuts) {
             // Only rewrites with an empty antecedent and exactly one succedent formula are kept.
             // A None from constr_rewrite drops that rewrite.
             val realconstrrews = constrrews.flatMap(constrrew => if (constrrew.ant.isEmpty && constrrew.suc.length==1) constrrew.suc.head.constr_rewrite(gen.genoplist) else None)
             // An entry is recorded only when splitonly holds and the pattern does not contain the
             // variable.
             if (!splitonly || pat.contains(vari)) ()
             else kiv.util.HashFct.hashtablecons(op,
                                                 (ExprConstrs.mkopaps(op,pat), gen,vari, realconstrrews),
                                                 constructorcutMap)
           }
           val newsysinfo = sysinfo.set_heuristic_info("split constructors", new SplitconstructorsHeuinfo(constructorcutMap))
           newsysinfo}
         )
    devinfo.set_devinfosysinfo(newsysinfo)
  }

  /* looks whether antecedent contains x = c or c = x where
   * c is a constructor from constrconst or constrfct and x is in patvars.
   */
  def contains_patvar_constreq(seq : Seq, patvars : List[Expr], constrconsts : List[NumOp], constrfcts : List[Op]) : Boolean = {
    // Both orientations of the equation count. A constant constructor is compared by its op, an
    // applied one by the op of its function.
    seq.ant.exists(eq =>
      eq.equp &&
        ((patvars.contains(eq.term1) &&
            (eq.term2.instopp && constrconsts.contains(eq.term2.rawop) ||
             eq.term2.app && constrfcts.contains(eq.term2.fct.rawop))) ||
         (patvars.contains(eq.term2) &&
            (eq.term1.instopp && constrconsts.contains(eq.term1.rawop) ||
             eq.term1.app && constrfcts.contains(eq.term1.fct.rawop)))))
  }

  def   h_splitconstructors(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo = {
    kiv.gui.DialogFct.checkInterrupted
    // Without goal info, no variables count as already cut.
    val oldlinfo:Lheuinfo = orl(goalinfo.get_goal_heuristic_info("constructor cut"), ConstructorCutFct.mk_empty_lcntexheuinfo)
    val alreadyCutVars = oldlinfo.cutvarlist.map(pair => pair._1)
    val sysinfo=devinfo.devinfosysinfo
    val simpstuff = sysinfo.sysdatas.datasimp
    val acilist=simpstuff.dsimplist.acilist
    // Missing split info is reported as an error and makes the heuristic fail.
    val splitinfo = orl(
      sysinfo.get_heuristic_info("split constructors").asInstanceOf[SplitconstructorsHeuinfo],
      kiv.gui.BasicIO.print_error_anyfail(
        "no heuristicinfo in heuristic split constructors")
    )

    val splitconstructors = splitinfo.constructorcuts
    // Only applications are kept, since a pattern key is the function of an application.
    val atexprs_seq = seq.atexprs_of_seq(true).filter(expr => expr.app)
    val proposals : List[(Expr,Gen)]=
      atexprs_seq.flatMap(xpr => {
        val (fun, _) = xpr.split_ap
        fun match {
          case InstOp(op : Op, _) =>
            splitconstructors.get(op) match {
              case None => None
              case Some(csplits) =>
                csplits.flatMap { case (pat, gen, patvar, constrrews) =>
                  val matches = pat.acimatch_expr_optrw(xpr,acilist)
                  matches.flatMap(mt => {
                    val ipatvar = patvar.inst(mt.matcher,
                                              mt.tymatcher,
                                              false,
                                              false)
                    val ripatvar = SplitSpec.rewrite_with_constrrews(ipatvar, constrrews)
                    // Both the instantiated variable and its rewritten form are checked. An
                    // equation on either one means the case is already distinguished.
                    val ipatvars = if (ipatvar == ripatvar) List(ipatvar) else List(ipatvar, ripatvar)
                    // don't split if some case is already distinguished
                    if (!contains_patvar_constreq(seq, ipatvars, gen.genconstlist, gen.genfctlist) &&
                        Primitive.disjoint_eq(ipatvar.vars, alreadyCutVars))
                      Some((ipatvar, gen))
                    else None
                  })
                }
            }
          case _ => None
        }
      })
    if (proposals.isEmpty) fail
    else {
      //If there are proposals of form Xov, take the most frequent among those,
      // apart from that the most frequent non-Xov
      val (varproposals, termproposals) = proposals.map(pair => pair._1).partition(_.xovp)
      val thepat =
        if (varproposals.isEmpty) {
          val nontrivialtermproposals=
            termproposals.filter(mfe => termproposals.exists(mfe2 => mfe != mfe2 && mfe2.subtermp(mfe)))
          ListFct.MostFrequentElement(termproposals)._1
        }
        else {
          ListFct.MostFrequentElement(varproposals)._1
        }
      // The get cannot fail, because thepat was taken from proposals. The gen comes from the first
      // matching proposal.
      val thegen = proposals.find(pair => pair._1==thepat).get._2

      val arg = kiv.rule.TermGenarg(thepat,thegen)
      HeuristicSwitch.heu_switch("constructor cut", Some(arg),
                                 Some(kiv.rule.Oktestres), 
                                 "split constructors", seq, goalinfo, devinfo)
    }
  }

}
