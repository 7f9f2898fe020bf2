package kiv.tl

import kiv.expr.{Expr, Xov}
import kiv.prog.Anydeclaration
import zentelio.util.Primitive._
import kiv.expr.Exprfuns._

trait SafeExpr { this: Expr =>
    //Check whether a formula is tl-safe; on success return the procedure declarations checked on the way
    def tl_safep(decls : List[Anydeclaration]) : Option[List[Anydeclaration]] =    
        if(tl_taup) Some(Nil)
        else
      		if(negp)
      				if (fma.negp) fma.fma.tl_safep(decls) 
      				else if (fma.untilp) {
      	       		// A negated until is safe when the negated first operand and the second
      	       		// operand are both safe.
      	       		val res1 = mkneg(fma.fma1).tl_safep(decls)
      	       		if(res1.isEmpty) res1 
      	       		else {val res2 = fma.fma2.tl_safep(decls) 
      			       		if(res2.isEmpty) res2 else Some(detunion(res1.get,res2.get))
      		       	}
      	    }
      				else None
      		else
      	  // Both operands must be safe. A failing first operand returns None before the second is
      	  // checked, and the declaration lists are merged with detunion.
      	  if(conp || disp|| unlessp) {val res1 = fma1.tl_safep(decls); 
      	  							  if(res1.isEmpty) res1 
      	  							  else {val res2 = fma2.tl_safep(decls)
      	  							  		if(res2.isEmpty) res2 
      	  							  		else Some(detunion(res1.get,res2.get))}}
      	  else if(sustainsp) {val res1 = mkneg(fma1).tl_safep(decls); 
      			  			  if(res1.isEmpty) res1 
      			  			  else {val res2 = fma2.tl_safep(decls)
      			  			  		if(res2.isEmpty) res2 
      			  			  		else Some(detunion(res1.get,res2.get))}}
      	  else if(allp) fma.tl_safep(decls)
      	  else if(lastp) Some(Nil)
      	  else if(snxp) {if(fma.lastp) Some(Nil) else None}
      	  else if(wnxp) fma.tl_safep(decls)
      	  else if(alwp) fma.tl_safep(decls)
      	  else if(starp) fma.tl_safep(decls)
      	  else if(varprogexprp) prog.tl_safep_prg_h(vl,decls,true)
      	  else None
  
  /**
  Expressions that are not programs are never tl-safe programs
  @param decls list of declarations that are checked for tl_safety upon call of a procedure
  */
  def tl_safep_prg_h(vlvars:List[Xov],decls : List[Anydeclaration],infnondetallowedp : Boolean) : Option[List[Anydeclaration]] = None
 
  
 

}
