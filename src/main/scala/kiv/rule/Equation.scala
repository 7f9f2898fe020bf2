/*
 * Finds the paths at which a term occurs inside an expression, comparing modulo AC with the given
 * ACIList, and rewrites the term at one such path. A path is a list of child indices: an
 * application uses 0 for the function and 1 onward for the arguments, binder bodies add no index,
 * and a program formula uses 1 for the program, 2 for the formula and 3 onward for the exceptions.
 * find_expr_paths produces these paths and replace_term_expr consumes them, so both must keep the
 * same numbering and the same capture checks.
 */
package kiv.rule

import kiv.printer.Prettyprint
import kiv.simplifier.Csimprule
import kiv.expr._
import kiv.prog.ProgFct
import kiv.rewrite.ACIList
import zentelio.util.Basicfuns._
import zentelio.util.Primitive._
import zentelio.util.ListFct
import zentelio.util.Usererror

//Finding the paths of a term inside an expression and replacing the term at such a path.
trait EquationExpr { this: Expr =>

  /**
   * bvars are the variables bound on the way down. An occurrence is skipped when a binder above it
   * would capture a free variable of sterm or any variable in ntermvars.
   */
  def find_expr_paths(sterm : Expr, bvars : List[Xov], ntermvars : List[Xov], acilist :ACIList) : List[List[Int]] =
    // A match at this node yields only the empty path, so occurrences nested inside a match are
    // never searched.
    if (orl({sterm.equal_mod_ac(this,acilist); true}, false)) List(List())
    else {
      // Prefixes the paths found in exception i, counted from 0, with i+3, so a match in the
      // second exception starts with 4.
      def exceptions_find_expr_paths(sterm : Expr, ntermvars : List[Xov], acilist :ACIList, allbvars:List[Xov], exceptions : List[ExceptionSpecification]) : List[List[Int]] = {
        val zip_ex = exceptions.zipWithIndex
        zip_ex.foldLeft(List[List[Int]]())((paths, t) => {            
           val index = t._2
           val exception = t._1
           val paths1 = exception.fma.find_expr_paths(sterm, allbvars, ntermvars, acilist)
           val paths2 = paths1.map(x=>(index+3)::x)//1 fuer das Programm, 2 fuer die Formel, ab 3 die Exceptions
           paths:::paths2
        } ) //end foldleft
      }//end def
      this match {
      //Idee: Erzeuge Pfade zu den Unterentsprechungen und haenge jeweils den aktuellen Index vorne dran.
        case binder:Binder =>
          // The body path gets no index for the binder itself, because replace_term_expr passes
          // the same path on to a quantifier or lambda body.
          val newbvars = binder.vl
          val allbvars = detunion_eq(newbvars,bvars)
          val test1 = disjoint_eq(sterm.free,allbvars)
          val test2 = disjoint_eq(ntermvars,allbvars)
          if(test1&&test2) 
        	  binder.body.find_expr_paths(sterm,allbvars,ntermvars,acilist)
          else List()
        // Variables and instances have no subterms, so only the match test above can find them.
        case _:InstOp => List()
        case _:Xov => List()
        case Ap(fct,termlist) =>
          val tlist = fct::termlist
          // Child i of fct::termlist gets index i; for Ap(f,List(a,b)), a match inside b yields a
          // path starting with 2.
          val countlist = List.range(0,tlist.length+1)
          val list_of_pths = tlist.map(_.find_expr_paths(sterm,bvars,ntermvars,acilist))
          val list_of_pathlists = Map2((pth:List[List[Int]],nr:Int) => pth.map((x:List[Int])=>nr::x),list_of_pths,countlist)
          list_of_pathlists.foldLeft(List[List[Int]]())(append)
            
        case wpfma:WPFma =>
          val prg = wpfma.prog
          val phi2 = wpfma.fma
          val allbvars = detunion_eq(prg.asgvars,bvars)
          // The formula lies in the scope of the program's assigned variables, so it is searched
          // only when those variables capture nothing. The program itself is searched with the
          // outer bvars.
          val test = disjoint_eq(allbvars,sterm.free)&&disjoint_eq(allbvars,ntermvars)
          val pths_1 = prg.find_pexpr_paths(sterm,bvars,ntermvars,acilist)
          val pths_2 = if (test) phi2.find_expr_paths(sterm,allbvars,ntermvars,acilist) else List()
          //1 argument (prog)
          val paths1 = pths_1.map(x=>1::x)
          //Nicht, 1 argument uber die Formelwelt, sondern 2 argument innerhalb der Formelwelt
          val paths2 = pths_2.map(x=>2::x)//für das argument fma am wpfma
          val rex = exceptions_find_expr_paths(sterm,ntermvars,acilist,allbvars,this.exceptions)
          paths1:::paths2:::rex //alle Pfade die <prog>fma bzw [prog]fma und speziell die exceptions
            
        case _ => List()
      }
    }
  
 /**
  * Replaces the subterm at path by newterm and rebuilds the expression upward. It fails when the
  * path enters a variable or instance, names a missing child, or would let a binder capture a free
  * variable of newterm or oldterm.
  */
 def replace_term_expr(newterm : Expr, path : List[Int], oldterm : Expr, acilist :ACIList) : (Expr,List[Csimprule]) =
    if(path.isEmpty){
       // Comparing oldterm with the node at the target modulo AC gives the simplifier rules that
       // are returned together with newterm.
       val simplist = oldterm.equal_mod_ac(this,acilist)
       (newterm,simplist)
    }
    else if (xovp || instopp) fail
    else if (app) {
        val tlist1 = fct::termlist
         if(path.head>=tlist1.length || path.head<0)
           fail
         else
           {
        	   // The list helpers take 1-based positions. Head 2 gives pos 3: tlist1(2) is
        	   // removed, rewritten and reinserted at position 3.
        	   val pos = 1+path.head
               val replterm1 = tlist1(pos-1)
               val tlist2 = ListFct.remove_element(pos,tlist1)
               val rtermandslist = replterm1.replace_term_expr(newterm, path.tail, oldterm,acilist)
               val replterm2 = rtermandslist._1
               val tlist3 = ListFct.insert_element(pos,replterm2,tlist2)
               val simplist = rtermandslist._2
               (ExprConstrs.mkap(tlist3.head, tlist3.tail),simplist)
           }
    }
    else if (allp || exp) {
        // Quantifiers add no path index, so the same path goes to the body. vl must not capture a
        // free variable of newterm or oldterm.
        val disj = disjoint_eq(detunion_eq(newterm.free,oldterm.free),vl)
        val newfmlaandslist = if(disj) fma.replace_term_expr(newterm, path, oldterm,acilist) else fail
        val newfmla = if (allp) ExprConstrs.mkall(vl,newfmlaandslist._1) else ExprConstrs.mkex(vl,newfmlaandslist._1)
        (newfmla,newfmlaandslist._2)
    }
    else if (lambdap) {
        val disj = disjoint_eq(detunion_eq(newterm.free,oldterm.free),vl)
        if(disj){
          val newfmlaandslist = lambdaexpr.replace_term_expr(newterm, path, oldterm,acilist)
          val newfmla = ExprConstrs.mklambda(vl,newfmlaandslist._1)
          (newfmla,newfmlaandslist._2)
        } else fail
    }
    else if (boxp || diap || sdiap) {
        if (path.isEmpty) fail
        else if(path.head==1){
          // Index 1 rewrites inside the program, and mkprogfma rebuilds a formula of the same kind
          // with the unchanged formula and exceptions.
          val prg1andslist = prog.replace_term_pexpr(newterm,path.tail,oldterm,acilist);
          val newprog = prg1andslist._1
          val newfmla = ProgFct.mkprogfma(this,newprog,fma,exceptions)
          (newfmla,prg1andslist._2)
        }
        else if(path.head==2){
          // The formula lies under the program's assigned variables, which must not capture free
          // variables of newterm or oldterm.
          val disj = disjoint_eq(detunion_eq(newterm.free,oldterm.free),prog.asgvars)
          if(!disj) fail
          else {
            val fmla1andslist = fma.replace_term_expr(newterm,path.tail,oldterm,acilist)
            val newfmla = ProgFct.mkprogfma(this,prog,fmla1andslist._1,exceptions)
            (newfmla,fmla1andslist._2)
          }
        }
        //Ansichtssache: entweder den Pfad eins weiter Zaehlen oder Exception spezifische 3 abziehen.
        else if(path.head <= 2+ exceptions.length){
          // Head k addresses exception k-3, so head 4 rewrites the second exception. Every other
          // exception is kept with an empty rule list.
          val index_exceptions = exceptions.zipWithIndex;
          val new_exceptions_simp = index_exceptions.map (t => {
            val exception = t._1
            val index = t._2
            if (index + 3 == path.head){
              //ok Exception sollte expr sein,wir "mappen":
              exception match {
                case OpExceptionSpecification(op,expr) =>
                  val r_expr = expr.replace_term_expr(newterm, path.tail, oldterm,acilist)
                  (OpExceptionSpecification(op, r_expr._1), r_expr._2)
                case DefaultExceptionSpecification(expr) =>
                  val r_expr = expr.replace_term_expr(newterm, path.tail, oldterm,acilist)
                  (DefaultExceptionSpecification(r_expr._1), r_expr._2)
              } //ok ersetzt in den exceptions
            } else 
              (exception, List())
          } ) //end map
          val (new_exceptions,simplistlist) = new_exceptions_simp.unzip
          val simplist = simplistlist.flatMap(x=>x)
          val newfmla = ProgFct.mkprogfma(this,prog,fma,new_exceptions)
          (newfmla,simplist)
        }else fail
    }
    else throw Usererror("Unknown formula : " + Prettyprint.pp(this) + ".")
}

trait EquationPAp { this: PAp =>

  def find_pap_paths(sterm : Expr, bvars : List[Xov], ntermvars : List[Xov], acilist :ACIList) : List[List[Int]] = ???
  def replace_term_pap(newterm : Expr, path : List[Int], oldterm : Expr, acilist :ACIList) : (PAp,List[Csimprule]) = ???
}
