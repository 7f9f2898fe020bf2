/*
 * Turns formulas and terms into LaTeX source for sequent display, in two layers. latex_pl_fma,
 * latex_fma and latex_short_fma build text by recursing over the formula's shape, and they
 * parenthesise an operand only when its top connective is in the list that the enclosing case
 * checks. The pp_latex_* methods also carry a column offset, a prefix of tabbing macros and a text
 * width. pp_latex_fma_plus asks fits_line whether the formula fits and prints it flat if so.
 * Otherwise it hands the formula to a splitter for its connective, which calls pp_latex_fma_plus
 * again for each operand with a larger offset and a longer prefix.
 */
package kiv.latex

import kiv.expr._
import kiv.expr.FormulaPattern._
import kiv.printer.Prettyprint

import LatexBasic._
import LatexSequent._

/**
 * The self type mixes this into Expr, so every method runs on an expression and reads its
 * predicates (conp, impp, itep, ...) and accessors (fma1, vl, prog, rely, ...) directly.
 */
trait LatexSequentExpr {
  this: Expr =>

/**
 * Splits this conjunction into its conjuncts and renders each with latex_fma. A conjunct is
 * bracketed when it is a disjunction, implication, equivalence, quantifier or if-then-else. The
 * first conjunct follows tab1 and \taba, and each further conjunct goes on its own line after tab
 * and \And.
 */
def latex_con[A](longp: A, tab1:String, tab: String) : String = {
   val phis = split_conjunction
	 val ope = "\\And"
          val lphis =
	    for (phi <- phis) yield
	    { val brackets = phi.disp || phi.impp || phi.equivp || phi.allp || phi.exp || phi.itep
	      val lphi = phi.latex_fma(false, "")
	      if (brackets) "(" + lphi + ")" else lphi
		 }
  val rphis =
	    for (lphi <- lphis.tail) yield tab + " " + ope + " " + lphi
	  // lphis.head needs at least one conjunct. Example: for conjuncts p, q, r with tab1 "T1" and
	  // tab "T", the result is "T1 \taba p \\" followed by "T \And q\\" and "T \And r" on separate
	  // lines.
	  tab1 + " \\taba " + lphis.head + " \\\\\n" + rphis.mkString("\\\\\n")
}

/**
 * Called on the left operand, with phi2 as the right operand and ope as the operator macro. The
 * left operand goes on the first line and ope plus the right operand on the next. An operand that
 * is a conjunction goes through latex_con, so it spreads over several tabbed lines.
 */
def latex_imp_equiv_h[A](longp: A, ope: String,
           tab:String, phi2: Expr, brackets1: Boolean, brackets2: Boolean) : String = {
          // in a conjunction the first formula will be printed right after
	  //  a tabbing character, so we must suppress the latter in the nested
	  // call, this is done with the third parameter
          val lphi1 = if (conp) latex_con(true, tab, tab)
             else { val farg1 = latex_fma(false, "")
			  tab + " " + farg1 }
	  // The brackets flag wraps the whole left chunk, including any line breaks that latex_con
	  // produced, in a single pair of parentheses.
	  val lphi1a = if (brackets1) "(" + lphi1 + ")" else lphi1
	  val lphi2 = if (phi2.conp) phi2.latex_con(true, ope, tab)
              else { val farg1 = phi2.latex_fma(false, "")
	    ope + " " + farg1 }
	  val lphi2a = if (brackets2) "(" + lphi2 + ")" else lphi2
	  // The result always ends in a newline, so a caller can append text after it directly.
	  lphi1a + " \\\\\n" + lphi2a + "\n"}

/**
 * Splits this implication into fma1 and fma2 and delegates with \Imp and the \tabi tab. A nested
 * implication, equivalence or quantifier on either side is bracketed, so both a->(b->c) and
 * (a->b)->c keep their parentheses.
 */
def latex_imp_h[A](longp: A) : String =
    { val ope = "\\Imp"
          val (phi1, phi2) = (fma1, fma2)
	  val brackets1 = phi1.impp || phi1.equivp || phi1.allp || phi1.exp
	  val brackets2 = phi2.impp || phi2.equivp || phi2.allp || phi2.exp
	  phi1.latex_imp_equiv_h(longp, ope, "\\tabi", phi2, brackets1, brackets2) 
}


/**
 * Builds only the rely-guarantee diamond prefix: the variable list, then rely, guar, inv and run
 * as flat formulas, then the program, between \Do and \Dc. The postcondition is not included, so
 * callers append it. A short program stays inline.
 */
def latex_rgdia : String = {
   if (is_short_stm(prog)) { val farg1 = latex_vlist(vl)
			  val farg2 = prog.latex_stm(true, false)
			  "\\Do: " + farg1 + " | " + 
			  rely.latex_pl_fma + ", " + guar.latex_pl_fma + ", " + 
			  inv.latex_pl_fma + ", " + 
			  run.latex_pl_fma + ", " + farg2 + "\\Dc " }
   else {val farg1 = latex_vlist(vl)
			  // For a long program, a tabbing environment is opened. \= sets a tab stop after \Do
			  // and \+ indents, so the program's lines align under the variable list; \- removes
			  // the indent before \end{tabbing}.
			  val farg2 = prog.latex_stm(true, true)
			  "\n\\begin{tabbing}\n" + 
			  "\\Do\\= \\+" + farg1 + " | " +
			  rely.latex_pl_fma + ", " + guar.latex_pl_fma + ", " + 
			  inv.latex_pl_fma + ", " + 
			  run.latex_pl_fma + ", " + farg2 + "\\Dc\\- \n"
			  + "\\end{tabbing}\n"}}

/**
 * The box counterpart of latex_rgdia. It uses \Bo and \Bc, prints only rely, guar and inv, and has
 * no run component; the postcondition is likewise left to the caller.
 */
def latex_rgbox : String = {
   if (is_short_stm(prog)) { val farg1 = latex_vlist(vl)
			  val farg2 = prog.latex_stm(true, false)
			  "\\Bo " + farg1 + " | " + 
			  rely.latex_pl_fma + ", " + guar.latex_pl_fma + ", " + 
			  inv.latex_pl_fma + ", " + farg2 + 
			  "\\Bc " }
   else {val farg1 = latex_vlist(vl)
			  val farg2 = prog.latex_stm(true, true)
			  "\n\\begin{tabbing}\n" + 
			  "\\Bo:\\= \\+" + farg1 + " | " +
			  rely.latex_pl_fma + ", " + guar.latex_pl_fma + ", " + 
			  inv.latex_pl_fma + ", " + farg2 + 
			  "\\Bc\\- \n"
			  + "\\end{tabbing}\n"}}

/**
 * Single-line rendering by pattern match on the formula kind. Each case decides per operand
 * whether to add parentheses. Anything not matched, such as a plain term, falls through to
 * latex_term.
 */
def latex_pl_fma : String = this match {
    // True and False go through Prettyprint.pp and are always wrapped in parentheses.
    case True()           => "(" + Prettyprint.pp(this) + ")"
    case False()          => "(" + Prettyprint.pp(this) + ")"
    // For the All, Ex and Lambda binders, only an if-then-else body gets parentheses; any other
    // body follows the "." unbracketed.
    case All(vl, phi1)    => 
       if (phi1.itep) { val farg1 = latex_vlist(vl)
	 	                   "\\All " + farg1 + ". (" + phi1.latex_pl_fma + ")" }
	    else { val farg1 = latex_vlist(vl)
			   "\\All " + farg1 + ". " + phi1.latex_pl_fma }
    case Ex(vl, phi1)     => 
       if (phi1.itep) { val farg1 = latex_vlist(vl)
	   	                   "\\Ex " + farg1 + ". (" + phi1.latex_pl_fma + ")" }
	    else { val farg1 = latex_vlist(vl)
	   		   "\\Ex " + farg1 + ". " + phi1.latex_pl_fma }
    case Lambda(vl, phi1)     => 
       if (phi1.itep) { val farg1 = latex_vlist(vl)
	                    "$\\lambda$ " + farg1 + ". (" + 
			                  phi1.latex_pl_fma + ")" }
	    else { val farg1 = latex_vlist(vl)
	   		   "$\\lambda$ " + farg1 + ". " + phi1.latex_pl_fma }		

    // A negated conjunction, disjunction, implication, equivalence or if-then-else is bracketed. A
    // negated equation is handled below, a negated predicate goes to latex_pred(true), and
    // anything else is prefixed with \Not.
    case Neg(phi1)      => 
     if (phi1.conp || phi1.disp || phi1.impp || phi1.equivp || phi1.itep)
       "\\Not (" + phi1.latex_pl_fma + ")"
     else if (phi1.eqp) {
       // An equation with true on one side is negated by printing \Not before the other term; for
       // example, Neg(Eq(p, true)) gives "\Not p". Any other equation is printed as "t1 $\neq$
       // t2".
       if (phi1.term2.truep) { val farg1 = Prettyprint.pp(phi1.term1.latex_term)
	                       "\\Not " + farg1 }
       else if (phi1.term1.truep) { val farg1 = Prettyprint.pp(phi1.term2.latex_term)
	                       "\\Not " + farg1 }
       else { val farg1 = Prettyprint.pp(phi1.term1.latex_term)
	      val farg2 = Prettyprint.pp(phi1.term2.latex_term)
	      farg1 + " $\\neq$ " + farg2 }}
     else if (phi1.predp) phi1.latex_pred(true)
    else "\\Not " + phi1.latex_pl_fma 
    // Each conjunct is bracketed if it is a disjunction, implication, quantifier or if-then-else,
    // or an equivalence whose right side is not true. An equivalence with true on the right is
    // printed without parentheses.
    case Con(phi1, phi2)      => 
     val left_fma = 
        if ((phi1.disp || phi1.impp || 
	(phi1.equivp && !phi1.fma2.truep) || phi1.allp || phi1.exp || phi1.itep)) 
       "(" + phi1.latex_pl_fma + ")"
    else phi1.latex_pl_fma
    val right_fma = 
     if ((phi2.disp || phi2.impp || 
	  (phi2.equivp && !phi2.fma2.truep) || phi2.allp || phi2.exp || phi2.itep)) 
       "(" + phi2.latex_pl_fma + ")"
    else phi2.latex_pl_fma
    left_fma + " \\And " + right_fma
    
    // In a disjunction, conjunctions and disjunctions among the operands are never bracketed.
    // Implications, quantifiers, if-then-else and equivalences whose right side is not true are
    // bracketed.
    case Dis(phi1, phi2)      => 
        val farg1 = if (phi1.impp || 
		      (phi1.equivp && !phi1.fma2.truep) || phi1.allp || phi1.exp || phi1.itep)
          "(" + phi1.latex_pl_fma + ")"
      else phi1.latex_pl_fma
      val farg2 = if (phi2.impp || 
		      (phi2.equivp && !phi2.fma2.truep) || phi2.allp || phi2.exp || phi2.itep)
          "(" + phi2.latex_pl_fma + ")"
      else phi2.latex_pl_fma
      farg1 + " \\Or " + farg2
    // An implication or equivalence on either side of an implication is bracketed, and so are
    // quantifiers and if-then-else.
    case Imp(phi1, phi2)    => 
        val farg1 = if (phi1.impp || phi1.equivp || phi1.allp || phi1.exp || phi1.itep)
          "(" + phi1.latex_pl_fma + ")"
      else phi1.latex_pl_fma
      val farg2 = if (phi2.impp || phi2.equivp || phi2.allp || phi2.exp || phi2.itep)
          "(" + phi2.latex_pl_fma + ")"
      else phi2.latex_pl_fma
      farg1 + " \\Imp " + farg2
    case Equiv(phi1, phi2)   => 
         val farg1 = if (phi1.impp || phi1.equivp || phi1.allp || phi1.exp || phi1.itep)
          "(" + phi1.latex_pl_fma + ")"
      else phi1.latex_pl_fma
      val farg2 = if (phi2.impp || phi2.equivp || phi2.allp || phi2.exp || phi2.itep)
          "(" + phi2.latex_pl_fma + ")"
      else phi2.latex_pl_fma
      farg1 + " \\Equiv " + farg2
    // An equation with true as one side is printed as the other term alone. Otherwise both sides
    // are pretty printed around "=".
    case Eq(t1, t2)      => 
      if (t2.truep) t1.latex_term
      else if (t1.truep) t2.latex_term
      else { 
	   val farg1 = Prettyprint.pp(t1.latex_term)
           val farg2 = Prettyprint.pp(t2.latex_term)
	   farg1 + " = " + farg2 }
    case Pred(_, _)      => latex_pred(false)
     // If-then-else is printed as "c $\supset$ a ; b", with no parentheses added to any of the
     // three parts.
     case Ite(phi1, phi2, phi3)   => phi1.latex_pl_fma + " $\\supset$ " +
     phi2.latex_pl_fma + " ; " + phi3.latex_pl_fma

     // The postcondition is left unbracketed only when atfmap or WPFmap holds. The program prefix
     // comes from the program's own latex_dia; Sdiae and Boxe below follow the same pattern with
     // latex_sdia and latex_box.
     case Diae(p, phi1, _)  
           => 
           val farg1 = Prettyprint.pp(
	    if (phi1.atfmap) phi1.latex_pl_fma
            else if (phi1.WPFmap) phi1.latex_pl_fma
	    else "(" + phi1.latex_pl_fma + ")")
          p.toProg.latex_dia + farg1
      
      case Sdiae(p, phi1, _)  
           => val farg1 = Prettyprint.pp(
		 if (phi1.atfmap) phi1.latex_pl_fma
                 else if (phi1.WPFmap) phi1.latex_pl_fma
	    else "(" + phi1.latex_pl_fma + ")")
          p.toProg.latex_sdia + farg1
      
      case Boxe(p, phi1, _)  
           => val farg1 = Prettyprint.pp(
		  if (phi1.atfmap) phi1.latex_pl_fma
                  else if (phi1.WPFmap) phi1.latex_pl_fma
	    else "(" + phi1.latex_pl_fma + ")")
          p.toProg.latex_box + farg1
      
      // Laststep and LastExc are both printed as a bold "last"; the argument of LastExc is not
      // shown.
      case Laststep => "{\\bf last}"
      
      case LastExc(_)  =>  "{\\bf last}"
      
      // The six unary temporal operators (Alw, Ev, Snx, Wnx, Pall, Pex) share one rule. The
      // operand stays unbracketed if atfmap or WPFmap holds, or if it is a last, primed or
      // double-primed formula; otherwise it is parenthesised.
      case Alw(phi1)    => 
               val farg1 = Prettyprint.pp(if (phi1.atfmap) phi1.latex_pl_fma
                         else if (phi1.WPFmap) phi1.latex_pl_fma
	    else if (!(phi1.lastp || phi1.primep || phi1.dprimep)) "(" + phi1.latex_pl_fma + ")"
           else phi1.latex_pl_fma)
           "$\\Boxe$ " + farg1
      
      case Ev(phi1)    => val farg1 = Prettyprint.pp(if (phi1.atfmap) phi1.latex_pl_fma
                          else if (phi1.WPFmap) phi1.latex_pl_fma
	    else if (!(phi1.lastp || phi1.primep || phi1.dprimep)) "(" + phi1.latex_pl_fma + ")"
           else phi1.latex_pl_fma)
          "$\\Diamond$ " + farg1
     
      
      case Snx(phi1)    => val farg1 = Prettyprint.pp(if (phi1.atfmap) phi1.latex_pl_fma
                        else if (phi1.WPFmap) phi1.latex_pl_fma
	    else if (!(phi1.lastp || phi1.primep || phi1.dprimep)) "(" + phi1.latex_pl_fma + ")"
           else phi1.latex_pl_fma)
           "$\\circ$ " + farg1
      
      case Wnx(phi1)    => val farg1 = Prettyprint.pp(if (phi1.atfmap) phi1.latex_pl_fma
                        else if (phi1.WPFmap) phi1.latex_pl_fma
	    else if (!(phi1.lastp || phi1.primep || phi1.dprimep)) "(" + phi1.latex_pl_fma + ")"
           else phi1.latex_pl_fma)
           "$\\bullet$ " + farg1
      
      case Pall(phi1)    => val farg1 = Prettyprint.pp(if (phi1.atfmap) phi1.latex_pl_fma
                        else if (phi1.WPFmap) phi1.latex_pl_fma
	    else if (!(phi1.lastp || phi1.primep || phi1.dprimep)) "(" + phi1.latex_pl_fma + ")"
           else phi1.latex_pl_fma)
           "A " + farg1
      
      case Pex(phi1)    => val farg1 = Prettyprint.pp(if (phi1.atfmap) phi1.latex_pl_fma
                        else if (phi1.WPFmap) phi1.latex_pl_fma
	    else if (!(phi1.lastp || phi1.primep || phi1.dprimep)) "(" + phi1.latex_pl_fma + ")"
           else phi1.latex_pl_fma)
           "E " + farg1
      
      // The binary temporal operators Unless, Sustains and Until apply the unary rule to each side
      // separately and join the two sides with the bold keyword.
      case Unless(phi1,phi2)    => val farg1 = Prettyprint.pp(if (phi1.atfmap) phi1.latex_pl_fma
                        else if (phi1.WPFmap) phi1.latex_pl_fma
	    else if (!(phi1.lastp || phi1.primep || phi1.dprimep)) "(" + phi1.latex_pl_fma + ")"
           else phi1.latex_pl_fma)
         val farg2 = Prettyprint.pp(if (phi2.atfmap) phi2.latex_pl_fma
                        else if (phi2.WPFmap) phi2.latex_pl_fma
	    else if (!(phi2.lastp || phi2.primep || phi2.dprimep)) "(" + phi2.latex_pl_fma + ")"
           else phi2.latex_pl_fma)
           farg1 + " {\\bf unless} " + farg2
      
      case Sustains(phi1,phi2)   => val farg1 = Prettyprint.pp(if (phi1.atfmap) phi1.latex_pl_fma
                        else if (phi1.WPFmap) phi1.latex_pl_fma
	    else if (!(phi1.lastp || phi1.primep || phi1.dprimep)) "(" + phi1.latex_pl_fma + ")"
           else phi1.latex_pl_fma)
         val farg2 = Prettyprint.pp(if (phi2.atfmap) phi2.latex_pl_fma
                        else if (phi2.WPFmap) phi2.latex_pl_fma
	    else if (!(phi2.lastp || phi2.primep || phi2.dprimep)) "(" + phi2.latex_pl_fma + ")"
           else phi2.latex_pl_fma)
           farg1 + " {\\bf sustains} " + farg2
      
      case Until(phi1,phi2)    => val farg1 = Prettyprint.pp(if (phi1.atfmap) phi1.latex_pl_fma
                        else if (phi1.WPFmap) phi1.latex_pl_fma
	    else if (!(phi1.lastp || phi1.primep || phi1.dprimep)) "(" + phi1.latex_pl_fma + ")"
           else phi1.latex_pl_fma)
         val farg2 = Prettyprint.pp(if (phi2.atfmap) phi2.latex_pl_fma
                        else if (phi2.WPFmap) phi2.latex_pl_fma
	    else if (!(phi2.lastp || phi2.primep || phi2.dprimep)) "(" + phi2.latex_pl_fma + ")"
           else phi2.latex_pl_fma)
           farg1 + " {\\bf until} " + farg2
       
     
     
     // Prints only the variable list and the program inside box brackets; there is no
     // postcondition.
     case Varprogexpr(vl, p)     => val farg1 = latex_vlist(vl)
                         val farg2 = p.latex_stm(true, false)
                         "\\Bo: " + farg1 + " | " + farg2 + "\\Bc"
     
     // Unlike the plain modalities, this case also leaves the postcondition unbracketed when it is
     // a temporal formula (alw, ev, pall, pex, snx, wnx) or a negation. latex_rgdia reads the same
     // components through this expression's accessors.
     case Rgdia0(vl, rely, guar, inv, run, p, phi1, _)       => 
         val farg1 = Prettyprint.pp(
		      if (phi1.atfmap) phi1.latex_pl_fma
                      else if (phi1.WPFmap || phi1.alwp || phi1.evp || phi1.pexp || phi1.pallp || 
                          phi1.snxp || phi1.wnxp || phi1.negp) phi1.latex_pl_fma
	    else "(" + phi1.latex_pl_fma + ")")
           latex_rgdia + farg1
     
     case Rgbox0(vl, rely, guar, inv, p, phi1, _)     => 
         val farg1 = Prettyprint.pp(
		     if (phi1.atfmap) phi1.latex_pl_fma
                     else if (phi1.WPFmap || phi1.alwp || phi1.evp || phi1.pexp || phi1.pallp || 
                          phi1.snxp || phi1.wnxp || phi1.negp) phi1.latex_pl_fma
	    else "(" + phi1.latex_pl_fma + ")")
         latex_rgbox + farg1
     
     // Every other expression, terms included, is rendered by latex_term.
     case _ => latex_term
}

/**
 * Expects vl and an fma that is an implication. It prints "\All vl." and the premise, then a
 * forced line break, then the conclusion. A conclusion that is itself an implication is split over
 * further lines by latex_imp_h.
 */
def latex_ind_hyp : String =
        { val farg1 = latex_vlist(vl) 
	  val farg2 = fma.fma1.latex_fma(false, "")
	  val farg3 = if (fma.fma2.impp) fma.fma2.latex_imp_h(true)
	              else  fma.fma2.latex_fma(false, "")
	  "\\All " + farg1 + ". " + farg2 + " \\Imp\\\\ " + farg3 + "\n"}

/**
 * A plfmap formula is rendered flat by latex_pl_fma. Modal formulas choose among three layouts: a
 * short program inline; a tabbing block when the postcondition is very short; otherwise the
 * program's own renderer. additional is appended last in every branch, inside the tabbing block
 * when one is opened.
 */
def latex_fma(ind_hyp: Boolean, additional: String) : String = 
   { if (plfmap) latex_pl_fma + additional 
    else this match {
     // The postcondition recurses through latex_fma with ind_hyp passed on, so an induction
     // hypothesis under a modality keeps the caller's choice of expansion.
     case Boxe(p, phi1, _)  => 
      if (is_short_stm(p)) { val farg1 = p.latex_stm(true, false)
			  val farg2 = Prettyprint.pp(
			   if (phi1.atfmap) phi1.latex_pl_fma 
			    else if (phi1.WPFmap) phi1.latex_fma(ind_hyp, "") 
			    else "(" + phi1.latex_fma(ind_hyp, "") + ")")
		           "\\Bo " + farg1 + "\\Bc\\ " + 
		           farg2 + additional}
      else if (is_very_short_fma(phi1)) 
	  { val farg1 = p.latex_stm(true, false)
	    // Middle layout: the program is indented after a tab stop set by \= following \Bo. \- then
	    // returns to the left margin, so the postcondition and additional start a fresh line
	    // inside the tabbing block.
	    val farg2 = Prettyprint.pp(
			   if (phi1.atfmap) phi1.latex_pl_fma 
			    else if (phi1.WPFmap) phi1.latex_fma(ind_hyp, "") 
			    else "(" + phi1.latex_fma(ind_hyp, "") + ")")
			  "\n\\begin{tabbing}\n" + 
			  "\\Bo\\= \\+" + farg1 + "\\Bc" + 
			  s"\\-\n${farg2}${additional}\n\\end{tabbing}\n" }
      else { 
	      val farg2 = Prettyprint.pp(
			   if (phi1.atfmap) phi1.latex_pl_fma 
			    else if (phi1.WPFmap) phi1.latex_fma(ind_hyp, "") 
			    else "(" + phi1.latex_fma(ind_hyp, "") + ")")
		      // Long program and long postcondition: the program prefix comes from latex_box, and
		      // the postcondition text follows it directly.
		      p.toProg.latex_box + farg2 + additional 
		            }
      
     case Diae(p, phi1, _)  => 
	if (is_short_stm(p)) { val farg1 = p.latex_stm(true, false)
			  val farg2 = Prettyprint.pp(
			   if (phi1.atfmap) phi1.latex_pl_fma 
			    else if (phi1.WPFmap) phi1.latex_fma(ind_hyp, "") 
			    else "(" + phi1.latex_fma(ind_hyp, "") + ")")
		           "\\Do " + farg1 + "\\Dc\\ " + 
		           farg2 + additional }
	else if (is_very_short_fma(phi1)) 
	  { val farg1 = p.latex_stm(true, false)
	    val farg2 = Prettyprint.pp(
			   if (phi1.atfmap) phi1.latex_pl_fma 
			    else if (phi1.WPFmap) phi1.latex_fma(ind_hyp, "") 
			    else "(" + phi1.latex_fma(ind_hyp, "") + ")")
			  "\n\\begin{tabbing}\n" + 
			  "\\Do\\= \\+" + farg1 + "\\Dc" + 
			  s"\\-\n${farg2}${additional}\n\\end{tabbing}\n" }
      else { val farg2 = Prettyprint.pp(
			   if (phi1.atfmap) phi1.latex_pl_fma 
			    else if (phi1.WPFmap) phi1.latex_fma(ind_hyp, "") 
			    else "(" + phi1.latex_fma(ind_hyp, "") + ")")
		      p.toProg.latex_dia + farg2 + additional}

     case Sdiae(p, phi1, _)  => 
	if (is_short_stm(p)) { val farg1 = p.latex_stm(true, false)
			  val farg2 = Prettyprint.pp(
			   if (phi1.atfmap) phi1.latex_pl_fma 
			    else if (phi1.WPFmap) phi1.latex_fma(ind_hyp, "") 
			    else "(" + phi1.latex_fma(ind_hyp, "") + ")")
		           "\\DDo " + farg1 + "\\DDc\\ " + 
		           farg2 + additional }
	else if (is_very_short_fma(phi1)) 
	  { val farg1 = p.latex_stm(true, false)
	    val farg2 = Prettyprint.pp(
			   if (phi1.atfmap) phi1.latex_pl_fma 
			    else if (phi1.WPFmap) phi1.latex_fma(ind_hyp, "") 
			    else "(" + phi1.latex_fma(ind_hyp, "") + ")")
			  "\n\\begin{tabbing}\n" + 
			  "\\DDo\\= \\+" + farg1 + "\\DDc" + 
			  s"\\-\n${farg2}${additional}\n\\end{tabbing}\n" }
      else { val farg2 = Prettyprint.pp(
			   if (phi1.atfmap) phi1.latex_pl_fma 
			    else if (phi1.WPFmap) phi1.latex_fma(ind_hyp, "") 
			    else "(" + phi1.latex_fma(ind_hyp, "") + ")")
		      p.toProg.latex_sdia + farg2 + additional}

     // The rely-guarantee box uses the same three layouts, with rely, guar and inv between the
     // variable list and the program. The long layout reuses latex_rgbox, and the dia case below
     // adds run through latex_rgdia.
     case Rgbox0(vl, rely, guar, inv, p, phi1, _)    => 
      if (is_short_stm(p)) { val farg1 = latex_vlist(vl)
			  val farg2 = p.latex_stm(true, false)
    	          val farg3 = Prettyprint.pp(
		       if (phi1.atfmap) phi1.latex_pl_fma 
	               else if (phi1.WPFmap) phi1.latex_fma(ind_hyp, "") 
     		       else "(" + phi1.latex_fma(ind_hyp, "") + ")")
		   "\\Bo: " + farg1 + " | " +
                   rely.latex_pl_fma + ", " + guar.latex_pl_fma + ", " + 
     	           inv.latex_pl_fma + ", " +
		           farg2 + "\\Bc\\ " + farg3 + additional }
      else if (is_very_short_fma(phi1)) 
	  { val farg1 = latex_vlist(vl)
          val farg2 = p.latex_stm(true, false)
          val farg3 = Prettyprint.pp(
		    if (phi1.atfmap) phi1.latex_pl_fma 
                   else if (phi1.WPFmap) phi1.latex_fma(ind_hyp, "") 
		       else "(" + phi1.latex_fma(ind_hyp, "") + ")")
               val farg4 = rely.latex_pl_fma
	       val farg5 = guar.latex_pl_fma
               val farg6 = inv.latex_pl_fma
	    "\n\\begin{tabbing}\n" + 
	    "\\Bo:\\= \\+" + farg1 + " | " + farg4 + ", " + farg5 + ", " + farg6 + ", " +
	    farg2 + "\\Bc" + s"\\-\n${farg3}${additional}\n\\end{tabbing}\n" }
	 else { 
   	    val farg2 = Prettyprint.pp(
		      if (phi1.atfmap) phi1.latex_pl_fma 
                     else if (phi1.WPFmap) phi1.latex_fma(ind_hyp, "") 
		         else "(" + phi1.latex_fma(ind_hyp, "") + ")")
    	    latex_rgbox + farg2 + additional
                   }

     case Rgdia0(vl, rely, guar, inv, run, p, phi1, _)      => 
      if (is_short_stm(p)) { val farg1 = latex_vlist(vl)
			  val farg2 = p.latex_stm(true, false)
    	          val farg3 = Prettyprint.pp(
		       if (phi1.atfmap) phi1.latex_pl_fma 
	               else if (phi1.WPFmap) phi1.latex_fma(ind_hyp, "") 
     		       else "(" + phi1.latex_fma(ind_hyp, "") + ")")
		   "\\Do: " + farg1 + " | " +
                   rely.latex_pl_fma + ", " + guar.latex_pl_fma + ", " + 
     	           inv.latex_pl_fma + ", " + run.latex_pl_fma + ", " +
		           farg2 + "\\Dc " + farg3 + additional }
      else if (is_very_short_fma(phi1)) 
	  { val farg1 = latex_vlist(vl)
          val farg2 = p.latex_stm(true, false)
          val farg3 = Prettyprint.pp(
		    if (phi1.atfmap) phi1.latex_pl_fma 
                   else if (phi1.WPFmap) phi1.latex_fma(ind_hyp, "") 
		       else "(" + phi1.latex_fma(ind_hyp, "") + ")")
               val farg4 = rely.latex_pl_fma
	       val farg5 = guar.latex_pl_fma
               val farg6 = inv.latex_pl_fma
	       val farg7 = run.latex_pl_fma
	    "\n\\begin{tabbing}\n" + 
	    "\\Do\\= \\+" + farg1 + " | " +
	    farg4 + ", " + farg5 + ", " + farg6 + ", " + farg7 + ", " +
	    farg2 + "\\Dc" + s"\\-\n${farg3}${additional}\n\\end{tabbing}\n" }
      else {	
   	    val farg2 = Prettyprint.pp(
		      if (phi1.atfmap) phi1.latex_pl_fma 
                     else if (phi1.WPFmap) phi1.latex_fma(ind_hyp, "") 
		         else "(" + phi1.latex_fma(ind_hyp, "") + ")")
    	    latex_rgdia + farg2 + additional }


     // Any other non-modal formula is flat unless is_ind_hyp holds. An induction hypothesis is
     // expanded by latex_ind_hyp only when ind_hyp is true; otherwise it is abbreviated to the
     // literal text "Ind-Hyp".
     case _                    => if (!is_ind_hyp) 
                                       latex_pl_fma + additional
     else if (ind_hyp) latex_ind_hyp + additional
	  else "Ind-Hyp" + additional
     }}

	   

/**
 * Terms and formulas take separate routes; formulas use the multi-line latex_fma with ind_hyp
 * false and no suffix.
 */
def latex_expr : String =
   if (termp) latex_term else latex_fma(false, "")

/**
 * Used when a conjunction does not fit. Each conjunct is laid out by pp_latex_fma_plus two columns
 * further in, with \taba added to the prefix, so its own continuation lines align under the first
 * conjunct.
 */
def pp_latex_con(offset: Int, prefix: String, bracketsp: Boolean,
		 fitp: Boolean, text_width: Int): String =
  { val phis = split_conjunction
  val bracks: List[(Expr, Boolean)] =
    phis map (x => (x, x.disp || x.impp || x.equivp || x.allp || x.exp || x.itep))
  // Example: at offset 4, each conjunct is measured against the width starting from column 6.
  val new_offset = 2 + offset
  // If brackets must be printed, do it in the \tab command
  val new_prefix = prefix + (if (bracketsp) "\\tabbo" else "") +
                    "\\taba"
  //the first line does not start with \And, so should not be printed
  val lfmas: List[String] = bracks map
           { case (x1:Expr, br1:Boolean) =>
                 x1.pp_latex_fma_plus(new_offset, new_prefix, br1, fitp, text_width) }
  val restfmas: List[String] = 
        // Continuation lines restart from the outer prefix. When the conjunction is bracketed,
        // \tabbo skips the column of the opening parenthesis so that \And aligns under it.
        if (bracketsp) lfmas.tail map (x => prefix + "\\tabbo\\And " + x)
        else lfmas.tail map (x => prefix + "\\And " + x)
  if (bracketsp) "(\\taba " + lfmas.head + " \\\\\n" + restfmas.mkString(" \\\\\n") + ")"
    else "\\taba " + lfmas.head + " \\\\\n" + restfmas.mkString(" \\\\\n")
}

/**
 * Laid out like pp_latex_con, with \tabo and \Or. Bracketing differs: a conjunction or disjunction
 * inside a disjunction is never bracketed.
 */
def pp_latex_dis(offset: Int, prefix: String, bracketsp: Boolean,
		 fitp: Boolean, text_width: Int): String =
  { val phis = split_disjunction
  // && binds tighter than ||, so an equivalence is bracketed only when its right side is not true.
  // Implications, quantifiers and if-then-else are always bracketed.
  val bracks  : List[(Expr, Boolean)]=
    phis map (x => (x, x.impp || x.equivp && !x.fma2.truep ||
                x.allp || x.exp || x.itep))
  val new_offset = 2 + offset
  // If brackets must be printed, do it in the \tab command
  val new_prefix = prefix + (if (bracketsp) "\\tabbo" else "") +
                    "\\tabo"
  //the first line does not start with \Or, so should not be printed
  val lfmas: List[String] = bracks map
           { case (x1:Expr, br1:Boolean) =>
                 x1.pp_latex_fma_plus(new_offset, new_prefix, br1, fitp, text_width) }
  val restfmas : List[String]=
        if (bracketsp) lfmas.tail map (x => prefix + "\\tabbo\\Or " + x)
        else lfmas.tail map (x => prefix + "\\Or " + x)
  if (bracketsp) "(\\tabo " + lfmas.head + " \\\\\n" + restfmas.mkString(" \\\\\n") + ")"
    else "\\tabo " + lfmas.head + " \\\\\n" + restfmas.mkString(" \\\\\n")
}

/**
 * Called on the left operand with the right operand as phi2. Both operands are laid out at
 * offset+2 under \tabi. The first line starts with \tabi, and the second starts with the outer
 * prefix and \Imp.
 */
def pp_latex_imp(phi2: Expr, offset: Int, prefix: String, bracketsp: Boolean,
		 fitp: Boolean, text_width: Int): String =
   { 			 // pr\"uft, ob zus\"atzliche Klammern notwendig sind
			       // (statt mehrmals das gleiche zu pr\"ufen)
     val brackets1 = impp || equivp || allp || exp || itep
     // The right operand is bracketed only when it is an implication, equivalence or if-then-else,
     // while the left operand is also bracketed for quantifiers.
     val brackets2 = phi2.impp || phi2.equivp || phi2.itep 
    val new_offset = 2 + offset
    val new_prefix = prefix + (if (bracketsp) "\\tabbo" else "") +
                       "\\tabi"
    val lfma1 = pp_latex_fma_plus(new_offset, new_prefix, brackets1,
					  fitp, text_width)
    val lfma2 = phi2.pp_latex_fma_plus(new_offset, new_prefix, brackets2,
					   fitp, text_width)
					   // If brackets must be printed, do it in the \tab command
    if (bracketsp) "(\\tabi " + lfma1 + " \\\\\n" + prefix + "\\tabbo\\Imp " + lfma2 + ")"
    else "\\tabi " + lfma1 + " \\\\\n" + prefix + "\\Imp " + lfma2
    }


/**
 * Laid out like pp_latex_imp, using \tabe and \Equiv.
 */
def pp_latex_equiv(phi2: Expr, offset: Int, prefix: String,
		   bracketsp: Boolean, fitp: Boolean, text_width: Int): String = 
    // An equivalence whose right side is true is printed as its left side alone, with the caller's
    // offset, prefix and bracket flag unchanged.
    if (phi2.truep) pp_latex_fma_plus(offset,prefix, bracketsp, fitp, text_width)
    else 
   { val brackets1 = impp || equivp || allp || exp || itep
     val brackets2 = phi2.impp || phi2.equivp || phi2.itep
     // besser: Klammersetzung f\"ur phi oben, phi2 hier
     val new_offset = 2 + offset
     val new_prefix = prefix + (if (bracketsp) "\\tabbo" else "") +
                      "\\tabe"
     val lfma1 = pp_latex_fma_plus(new_offset, new_prefix, brackets1,
					   fitp, text_width)
     val lfma2 = phi2.pp_latex_fma_plus(new_offset, new_prefix,
					    brackets2, fitp, text_width)
     if (bracketsp)  "(\\tabe " + lfma1 + " \\\\\n" + prefix + "\\tabbo\\Equiv " + lfma2 + ")"
     else  "\\tabe " + lfma1 + " \\\\\n" + prefix + "\\Equiv " + lfma2
     }

/**
 * All three bracket flags are fixed to false, so this method never parenthesises the condition or
 * either branch itself.
 */
def pp_latex_ite(phi2: Expr, phi3: Expr, offset: Int, prefix: String,
		 bracketsp: Boolean, fitp: Boolean, text_width: Int): String = 
  { val (brackets1, brackets2, brackets3) = (false, false, false)
    // Layout choice: if the condition, " : " and the then-branch fit from offset+4, then "c
    // $\supset$ a ;" shares one line and the else-branch follows on the next line under a \tabe
    // prefix at offset+2.
    if  (fits_line(offset + 4, Prettyprint.xpp(this) + " : " + Prettyprint.xpp(phi2) + ";",
            text_width))
    // die Befehle werden nacheinander ausgef\"uhrt, also wieder Prefix
    { val prefix2 = prefix + (if (bracketsp) "\\tabbo" else "")
      val offset3 = 2 + offset; val prefix3 = prefix2 + "\\tabe"
      // In the fitting layout, the condition and then-branch use the caller's offset and prefix
      // unchanged; only the else-branch gets the deeper offset3 and prefix3.
      val lfma1 = pp_latex_fma_plus(offset, prefix,
					     brackets1, fitp, text_width)
      val lfma2 = phi2.pp_latex_fma_plus(offset, prefix,
					     brackets2, fitp, text_width)
      val lfma3 = phi3.pp_latex_fma_plus(offset3, prefix3,
					     brackets3, fitp, text_width)
      val lphi = lfma1 + " $\\supset$ " + lfma2 + " ; \\\\\n" + prefix3 + " " + lfma3
     if (bracketsp) "(" + lphi + ")"
     else lphi
    }
    else {  val prefix2 = prefix + (if (bracketsp) "\\tabbo" else "")
      // Otherwise each part gets its own line, aligned by a tab stop the width of "$\supset\ $",
      // and each part is laid out at offset+3.
      val new_offset = 3 + offset
      val new_prefix = prefix + (if (bracketsp) "\\tabbo" else "") +
                         "\\tab{$\\supset\\ $}"
      val lfma1 = pp_latex_fma_plus(new_offset, new_prefix, brackets1,
					     fitp, text_width)
      val lfma2 = phi2.pp_latex_fma_plus(new_offset, new_prefix, brackets2,
					     fitp, text_width)
      val lfma3 = phi3.pp_latex_fma_plus(new_offset, new_prefix, brackets3,
					     fitp, text_width)
      // The first line opens the tab stop, the second line starts with $\supset$ and the
      // then-branch, and the third line starts with new_prefix before the else-branch.
      val lphi = "\\tab{$\\supset\\ $}" + lfma1 + " \\\\\n" + prefix2 + " $\\supset$ " + lfma2 + " ; \\\\\n" +
        new_prefix + lfma3
     if (bracketsp) "(" + lphi + ")"
     else lphi
    }
}

/**
 * Called on the negated formula. The operand is bracketed if it is a conjunction, disjunction,
 * implication, equivalence or if-then-else, and it is laid out at offset+2 under \tabn.
 */
def pp_latex_neg(offset: Int, prefix: String, bracketsp: Boolean,
		 fitp: Boolean, text_width: Int): String= 
    { val brackets1 = conp || disp || impp || equivp || itep
    val new_offset = 2 + offset
    val new_prefix = prefix + (if (bracketsp) "\\tabbo" else "") +
                      "\\tabn"
    val lfma1 = pp_latex_fma_plus(new_offset, new_prefix, brackets1,
					  fitp, text_width)
    // When the whole negation is bracketed, the opening parenthesis comes before \Not.
    if (bracketsp) "(\\Not " + lfma1 + ")"
    else "\\Not " + lfma1
}

/**
 * Called on the left side with t2 as the right side. When t2 is true, only the left term is
 * printed.
 */
def pp_latex_eq(t2: Expr, offset: Int, prefix: String, bracketsp: Boolean,
		fitp: Boolean, text_width: Int): String = 
  if (t2.truep) { val lt1 = latex_term
                  lt1 }
    else { val brackets2 = t2.conp || t2.disp || t2.impp || t2.equivp ||
	 t2.itep
	 val new_offset = 2 + offset;
         val new_prefix = prefix + (if (bracketsp) "\\tabbo" else "") +
                          "\\tabeq"
         val lt1 = latex_term
         val lt2 = t2.pp_latex_fma_plus(new_offset, new_prefix,
					    brackets2, fitp, text_width)
         // The left term sets a tab stop of width "=\ ". The right side goes on the next line
         // after the prefix and "=". It is laid out by pp_latex_fma_plus, so a boolean right side
         // can split further.
         if (bracketsp) "(\\tab{=\\ }" + lt1 + " \\\\\n" + prefix + " = " + lt2 + ")"
         else "\\tab{=\\ }" + lt1 + " \\\\\n" + prefix + " = " + lt2
	 }

/**
 * Renders a universal quantifier whose body does not fit; only an if-then-else body is bracketed.
 */
def pp_latex_all(offset: Int, prefix: String, bracketsp: Boolean,
		 fitp: Boolean, text_width: Int): String =
  { val phi1 = fma; val brackets1 = phi1.itep
    val vars = vl; val farg1 = latex_vlist(vars)
    val lvars = "\\All " + farg1 + ". "; val varlen = latex_length(vars)
    // Integer division decides whether the variable list is too wide. Example: with width 80, a
    // list of length 9 gives 8 < 10, so the body moves to a new line; a list of length 8 gives 10,
    // so it stays inline.
    val newlinep = text_width / varlen < 10
    // When the body stays inline, its offset moves past the variable list by varlen+2. When it
    // moves to a new line, its offset only grows by 2.
    val new_offset = if (newlinep) 2 + offset else 2 + (varlen + offset)
    val farg2 = if (bracketsp) "\\tabbo" else ""
    // When the body stays inline, the tab stop is set to the width of the printed "\All vars. "
    // itself, so the body's continuation lines align after the quantifier.
    val farg3 = if (newlinep) "\\taball" else "\\tab{" + lvars + "}"
    val new_prefix = prefix + farg2 + farg3
    val between = if (newlinep) " \\\\\n\\taball " else ""
    val lfma1 = phi1.pp_latex_fma_plus(new_offset, new_prefix, brackets1,
					  fitp, text_width)
    val res = lvars + between + lfma1
    if (bracketsp) "(" + res + ")" else res
    }

/**
 * The same layout rule as pp_latex_all, with \Ex and the \tabex tab.
 */
def pp_latex_ex(offset: Int, prefix: String, bracketsp: Boolean,
		fitp: Boolean, text_width: Int): String = 
  { val phi1 = fma; val brackets1 = phi1.itep; val vars = vl
    val farg1 = latex_vlist(vars); val lvars = "\\Ex " + farg1 + ". "
    val varlen = latex_length(vars); val newlinep = text_width / varlen < 10
    val new_offset = if (newlinep) 2 + offset else 2 + (varlen + offset)
    val farg2 = if (bracketsp) "\\tabbo" else ""
    val farg3 = if (newlinep) "\\tabex" else "\\tab{" + lvars + "}"
    val new_prefix = prefix +  farg2 + farg3
    val between = if (newlinep) " \\\\\n\\tabex " else ""
    val lfma1 = phi1.pp_latex_fma_plus(new_offset, new_prefix, brackets1,
					  fitp, text_width)
    val res = lvars + between + lfma1
    if (bracketsp) "(" + res + ")" else res
    }

/**
 * Shared layout for the modalities. pp_latex_stm renders the program one column further in and
 * returns the column and prefix where it ended, along with the text. The postcondition is
 * bracketed for connectives and if-then-else, and for quantifiers only when the whole modality is
 * bracketed.
 */
def pp_latex_box_or_dia(tabo: String, tabc: String,
                        bo:String, bc:String,
			offset: Int, prefix: String, bracketsp: Boolean, fitp: Boolean, text_width: Int): String =
  { val phi1 = fma
   val stm = prog;     val new_offset = offset + 1
    val new_prefix = prefix + tabo
    val (stm_offset, stm_prefix, lstm) =
      // Only the third component, the text, is used directly. stm_offset and stm_prefix decide
      // where the postcondition may continue.
      stm.pp_latex_stm(true, new_offset, new_prefix, fitp, false, false, text_width)
    val bracksp =
      phi1.conp || phi1.disp || phi1.impp || phi1.equivp || phi1.itep ||
      (bracketsp && phi1.exp) || (bracketsp && phi1.allp)
    // Example: a program ending at column 12 with an overlong postcondition moves the
    // postcondition to a new line at offset+3. If the program ends at column 8, the postcondition
    // continues on the same line and pp_latex_fma_plus splits it there.
    if (!fits_line(stm_offset, phi1, text_width) && stm_offset >= 10) {
      val tab = "begin"
	// if the formula does not fit in this line, take the whole line 
	// for displaying it
      val offset2 = offset + 3 
      val prefix2 = prefix + tabo + "\\tabi "
      val lphi = phi1.pp_latex_fma_plus(offset2, prefix2, bracksp, fitp, text_width)
      bo + " " + lstm + bc + "\\\\\n"+ prefix2 + lphi
    }
    else { // formula and statement fit in one line
	   // Same-line layout: the postcondition starts two columns after the statement's end, behind
	   // the closing tab macro tabc.
	   val offset2 = stm_offset + 2
	 val prefix2 = stm_prefix + tabc
	 val lphi = phi1.pp_latex_fma_plus(offset2, prefix2, bracksp, fitp, text_width)
	 bo + " " + lstm + bc + "\n" +  lphi
      }
}

/**
 * Diamond and strong diamond share the \tabudo and \tabudc tab macros and differ only in the
 * bracket macros (\Do/\Dc versus \DDo/\DDc).
 */
def pp_latex_dia(offset: Int, prefix: String, bracketsp: Boolean,
		 fitp: Boolean, text_width: Int): String = 
     pp_latex_box_or_dia("\\tabudo", "\\tabudc", "\\Do", "\\Dc", 
			 offset, prefix, bracketsp, fitp, text_width)

def pp_latex_sdia(offset: Int, prefix: String, bracketsp: Boolean,
		  fitp: Boolean, text_width: Int): String = 
     pp_latex_box_or_dia("\\tabudo", "\\tabudc", "\\DDo", "\\DDc", 
			 offset, prefix, bracketsp, fitp, text_width)

def pp_latex_box(offset: Int, prefix: String, bracketsp: Boolean,
		 fitp: Boolean, text_width: Int): String = 
     pp_latex_box_or_dia("\\tabubo", "\\tabubc", "\\Bo", "\\Bc",
			 offset, prefix, bracketsp, fitp, text_width)

/**
 * Central layout dispatcher. A formula that fits is printed flat by latex_pl_fma. Binary cases are
 * invoked on the left operand, since those splitters take the right operand as an argument.
 */
def pp_latex_fma_plus(offset: Int, prefix: String, bracketsp: Boolean,
		      fitp: Boolean, text_width: Int): String= 
 {

    if (fits_line(offset, this, text_width)) {
       val lfma = latex_pl_fma
       // A fitting diamond, box or strong diamond is never given the outer parentheses, even when
       // bracketsp asks for them.
       if (bracketsp && !diap && !boxp && !sdiap) "(" + lfma + ")" 
       else lfma
    }
    else this match {
      case All(vl, phi1) => pp_latex_all(offset, prefix,
						   bracketsp, fitp, text_width)
      case Ex(vl, phi1) => pp_latex_ex(offset, prefix,
						  bracketsp, fitp, text_width)
      case Con(phi1, phi2) => pp_latex_con(offset, prefix,
						  bracketsp, fitp, text_width)
      case Dis(phi1, phi2) => pp_latex_dis(offset, prefix,
						  bracketsp, fitp, text_width)
      // The fitp flag is passed through unchanged at every level and only forwarded to the program
      // layout.
      case Imp(phi1, phi2) => phi1.pp_latex_imp(phi2,
						  offset, prefix, bracketsp, fitp, text_width)
      case Equiv(phi1, phi2) => phi1.pp_latex_equiv(
				phi2, offset, prefix, bracketsp, fitp, text_width)
      case Ite(phi1, phi2, phi3) => phi1.pp_latex_ite(phi2, phi3,
                                 offset, prefix, bracketsp, fitp, text_width)
      case Eq(t1, t2) => t1.pp_latex_eq(t2, offset, prefix,
						bracketsp, fitp, text_width)
      // When fma is an equation, its two terms, taken from phi1, are split over two lines, with
      // $\neq$ starting the second line. Other negations go through pp_latex_neg on the operand.
      case Neg(phi1) => if (fma.eqp) { val farg1 = Prettyprint.pp(phi1.term1.latex_term)
					   val farg2 = Prettyprint.pp(phi1.term2.latex_term)
                                           "\\tab{=\\ }" + farg1 + " \\\\\n" + 
				           prefix + " $\\neq$ " + farg2 }
		        else phi1.pp_latex_neg(offset, prefix, bracketsp, fitp, text_width)
      case Diae(p, phi1, _) => pp_latex_dia(offset, prefix,
						  bracketsp, fitp, text_width)
      case Sdiae(p, phi1, _) => pp_latex_sdia(offset, prefix,
						  bracketsp, fitp, text_width)
      case Boxe(p, phi1, _) => pp_latex_box(offset, prefix, bracketsp,             
			fitp, text_width)
      // Kinds with no splitter are printed flat even when they do not fit, and are bracketed
      // whenever bracketsp is set.
      case _ => val lfma = latex_pl_fma
                if (bracketsp) "(" + lfma + ")" else lfma
      }
    }

/**
 * Entry point with fitp fixed to false.
 */
def pp_latex_fma(offset: Int, prefix: String,
		 bracketsp: Boolean, text_width: Int): String = 
	pp_latex_fma_plus(offset, prefix, bracketsp, false, text_width)

/**
 * Compact one-line rendering. Programs are shortened by latex_short_stm, and subformulas recurse
 * through latex_short_fma. Bracketing follows latex_pl_fma except that if-then-else operands are
 * not checked and quantifier bodies are never bracketed.
 */
def latex_short_fma : String =
     { this match {
     case Diae(p, phi, _) => val farg1 = p.toProg.latex_short_stm(true)
                          "\\Do " + farg1 + "\\Dc " + phi.latex_short_fma

     case Boxe(p, phi, _) => val farg1 = p.toProg.latex_short_stm(true)
                          "\\Bo " + farg1 + "\\Bc " + phi.latex_short_fma

     case Sdiae(p, phi, _) => val farg1 = p.toProg.latex_short_stm(true)
                          "\\DDo " + farg1 + "\\DDc " + phi.latex_short_fma
     case Eq(t1,t2) => latex_pl_fma
     case Pred(_, _) => latex_pl_fma
      case True() =>  latex_pl_fma
      case False() => latex_pl_fma

     case Neg(phi1) =>
           phi1 match {
              // Only negated conjunctions, disjunctions, implications and equivalences get
              // parentheses here.
              case Con(_, _) => "\\Not (" + phi1.latex_short_fma  +")"
              case Dis(_, _) => "\\Not (" + phi1.latex_short_fma  +")"
              case Imp(_, _) => "\\Not (" + phi1.latex_short_fma  +")"
              case Equiv(_, _) =>"\\Not (" + phi1.latex_short_fma  +")"
              // Negated equations follow the latex_pl_fma rule, but the terms are rendered by
              // latex_term without Prettyprint.pp.
              case Eq(t1,t2) => if (t2.truep) "\\Not " + t1.latex_term
                                   else if (t1.truep) "\\Not " + t2.latex_term
                                   else t1.latex_term + " $\\neq$ " + 
                                        t2.latex_term
              case Pred(_, _) => phi1.latex_pred(true)
              case _ =>  "\\Not " + phi1.latex_short_fma
          }
     // The "." after the variable list is written without a following space.
     case All(vl, phi1) =>
                { val farg1 = latex_vlist(vl)
                   "\\All " + farg1 + "." +  phi1.latex_short_fma }
     case Ex(vl, phi1) =>
            { val farg1 = latex_vlist(vl)
              "\\Ex " + farg1 + "." +  phi1.latex_short_fma }
     case Con(phi1, phi2) =>
        val left_fma = 
        if (phi1.disp || phi1.impp || phi1.equivp || phi1.allp || phi1.exp) 
              "(" + phi1.latex_short_fma + ")"
        else phi1.latex_short_fma
        val right_fma = 
        if (phi2.disp || phi2.impp || phi2.equivp || phi2.allp || phi2.exp) 
              "(" + phi2.latex_short_fma + ")"
        else phi2.latex_short_fma
            left_fma + " \\And " + right_fma
     case Dis(phi1, phi2)  =>
         val farg1 = if (phi1.impp || phi1.equivp || phi1.allp || phi1.exp)
                     "(" + phi1.latex_short_fma + ")"
                     else phi1.latex_short_fma
         val farg2 = if (phi2.impp || phi2.equivp || phi2.allp || phi2.exp)
                     "(" + phi2.latex_short_fma + ")"
                     else phi2.latex_short_fma
         farg1 + " \\Or " + farg2
     case Imp(phi1, phi2) =>
         val farg1 = if (phi1.impp || phi1.equivp || phi1.allp || phi1.exp)
                     "(" + phi1.latex_short_fma + ")"
                     else phi1.latex_short_fma
         val farg2 = if (phi2.impp || phi2.equivp || phi2.allp || phi2.exp)
                     "(" + phi2.latex_short_fma + ")"
                     else phi2.latex_short_fma
          farg1 + " \\Imp " + farg2 
     case Equiv(phi1, phi2) =>
         val farg1 = if (phi1.impp || phi1.equivp || phi1.allp || phi1.exp)
                     "(" + phi1.latex_short_fma + ")"
                     else phi1.latex_short_fma
         val farg2 = if (phi2.impp || phi2.equivp || phi2.allp || phi2.exp)
                     "(" + phi2.latex_short_fma + ")"
                     else phi2.latex_short_fma
           farg1 + " \\Equiv " + farg2
     // Any other kind of formula is pretty printed to standard output and shown as the symbol
     // $\varphi$.
     case _ => println(Prettyprint.pp(this))
                "$\\varphi$"
   }
   }

  def latex_stm(asmp : Boolean, begin_endp : Boolean) : String = ""
  def pp_latex_stm(asmp : Boolean, offset: Int, prefix: String, fitp: Boolean, 
	    dont_indentp: Boolean, begin_endp: Boolean, text_width: Int) : (Int, String, String) =  (0, "", "") 

}
