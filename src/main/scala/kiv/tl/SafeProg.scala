/*
 * Recursively decides whether a program is tl-safe, giving None on failure or the procedure
 * declarations whose bodies were checked at calls. Composite programs combine both sub-results
 * with detunion. Conditions must pass tl_condp. Let narrows its body's check by switching
 * infnondetallowedp off and adding its variables to vlvars. Expression programs are passed back to
 * Expr.tl_safep.
 */
package kiv.tl

import kiv.expr.{Expr, Xov}
import kiv.prog._
import zentelio.util.Basicfuns._
import kiv.signature.GlobalSig
import zentelio.util.Primitive._

trait SafeProg{ self : Prog =>
  
  /**
  Check whether a program is tl-safe; on success return the procedure declarations checked on the way
  @param decls list of declarations that are checked for tl_safety upon call of a procedure
  */
  def tl_safep_prg_h(vlvars:List[Xov],decls : List[Anydeclaration],infnondetallowedp : Boolean) : Option[List[Anydeclaration]] =
    if(skipp) Some(Nil)
    else if (parasgp) {
            // With infnondetallowedp false, every assignment must be a plain asg to a variable in
            // vlvars or have a boolean target.
            if(infnondetallowedp || assignlist1.forall(a => (a.asgp && vlvars.contains(a.vari))
            											|| (a.vari.typ eq GlobalSig.bool_type))) Some(Nil) else None}
       else if(compp || intparp(false,PrecSame) || porp)
      					{val res1 = prog1.tl_safep_prg_h(vlvars,decls,infnondetallowedp);
      					 if(res1.isEmpty) res1 
      					 else {val res2 = prog2.tl_safep_prg_h(vlvars,decls,infnondetallowedp); 
      					 		if(res2.isEmpty) res2 else Some(detunion(res1.get,res2.get))
      					 	}}
       else if(anyifp) {val res1 = bxp.exprp && bxp.asInstanceOf[Expr].tl_condp
       					if(!res1) None
       					else {val res2 = prog1.tl_safep_prg_h(vlvars,decls,infnondetallowedp);
      		   					   if(res2.isEmpty) res2 
      		   					   else {val res3 = prog2.tl_safep_prg_h(vlvars,decls,infnondetallowedp); 
      		   					 		if(res3.isEmpty) res3 else Some(detunion(res2.get,res3.get))}}}
       else if(anywhilep) {val res1 = bxp.exprp && bxp.asInstanceOf[Expr].tl_condp
       					if(!res1) None
       					else prog.tl_safep_prg_h(vlvars,decls,infnondetallowedp)}
       else if(pstarp) prog.tl_safep_prg_h(vlvars,decls,infnondetallowedp)
       else if(letp)   if(vdl.forall(d => d.vardeclp || (d.vari.typ eq GlobalSig.bool_type)))
       						// Let variables join vlvars and the flag turns false, so body
       						// assignments must target them or booleans.
       						prog.tl_safep_prg_h(vdl.map(_.vari):::vlvars,decls,false)
       			 		else None
       else if(callp)  if(proc.determp) Some(Nil)
       					else if (!proc.proctype.mvalueparams.isEmpty) None
                   			else orl ( {
                   			   val decl = find((pd1: Anydeclaration) => pd1.declprocdecl.proc==proc, decls)
                    	       val pd = decl.declprocdecl
                    	       // The body is checked with its value and var parameters as vlvars,
                    	       // without its own declaration in decls, which stops re-entry on
                    	       // recursive calls.
                    	       val res = pd.prog.tl_safep_prg_h(pd.fpl.fvalueparams:::pd.fpl.fvarparams,
                    	         								remove(decl,decls),infnondetallowedp)
                    	       if (!res.isEmpty) Some(decl::res.get)
                    	       else res} , None)
       else if(exprprogp) {
    	 // Only when the flag is set or fma_steps_antp is fal.
    	 if(infnondetallowedp || fma.fma_steps_antp.falp) fma.tl_safep(decls)
    	 else None}
       else None
       
}
