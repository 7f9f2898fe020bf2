/*
 * Renders the signature parts of a specification as LaTeX text: operation and predicate
 * declarations with their sorts and priorities, procedure types, morphisms, constructor
 * definitions with selectors, and whole module headers. Each trait is a self-typed mixin, so its
 * methods read the host's fields (argtypes, prioint, selectorlist, implemspec and so on) directly.
 * Declarations are assembled from pieces: latex_fctprddef_sym gives the symbol with dots marking
 * argument places, sort helpers add the argument and result sorts, latex_fctprddef_prio appends a
 * priority clause, and a semicolon closes the line. All results are plain strings that callers
 * concatenate.
 */
package kiv.latex

import kiv.expr._
import kiv.module.{AnyModule, Module, StateModule1}
import kiv.prog._
import kiv.spec.{Constructordef, Morphism}
import zentelio.util.StringFct.substring
import LatexBasic._
import LatexSpecification._
import LatexSym._
import kiv.printer.Prettyprint._
import kiv.signature.GlobalSig

/*IMPLEMENTATION PART*/

/* Signature: Operations, Predicates, Procedures, Variables, Constructors, Modules and Specs */

/* Numerical Operations and Functions */

trait LatexSpecificationNumOp {this: NumOp =>

  /**
   * Fixity comes only from arity and prioint: a binary symbol with any nonzero priority is infix,
   * and a unary one is postfix with priority 1 or prefix with -1.
   */
  def infixfctp = argtypes.length == 2 && prioint != 0
  def postfixfctp = argtypes.length == 1 && 1 == prioint
  def prefixfctp = argtypes.length == 1 && -1 == prioint

  /* Printing a constant */

  def latex_constdef_sym = latex(this)+" "

  /* Printing a constant, operation or function */

  def latex_fctprddef_prio(alwaysp : Boolean) =
    prioint match {
      // Because && binds tighter than ||, alwaysp prints every priority, 0 included. Otherwise a
      // priority is printed only for infix symbols whose priority is neither 0 nor 5.
      case pri if alwaysp || !(pri == 0) && !(5 == pri) && (alwaysp || infixfctp) =>
        // A negative priority marks left association and prints its magnitude, so -3 gives " {\bf
        // prio} 3 {\bf left}".
        if(pri < 0) " {\\bf prio} "+pp(0-pri)+" {\\bf left}" else " {\\bf prio} "+pri
      case _ => ""
    }

  def latex_fctprddef_sym = {
    val lfct = latex(this)
    val str = pp(this)
    // The first character of the printed name picks a closing-bracket form. Everything from the
    // third character on becomes a subscript on the closing bracket, so a two-character name has
    // no subscript.
    substring(str,0,1) match {
      case "\u2309" => {
        val strrest = substring(str,2,str.length)
        val rstr = if(strrest != "") "$\\rceil_{"+strrest+"}$" else "$\\rceil$"
        println(rstr)
        (argtypes.length,prioint) match{
          case (1,_) => "$\\lceil$ . "+rstr+" "
          case (_,1) => "$\\lceil$ . , . "+rstr+" "
          case (_,-1) => "$\\lceil$ . "+rstr+" . "
          case (_,_) => ". $\\lceil$ . "+rstr+" "
        }
      }
      case "\u230b" => {
        val strrest = substring(str,2,str.length)
        val rstr = if(strrest != "") "$\\rfloor_{"+strrest+"}$" else "$\\rfloor$"
        println(rstr)
        (argtypes.length,prioint) match{
          case (1,_) => "$\\lfloor$ . "+rstr+" "
          case (_,1) => "$\\lfloor$ . , . "+rstr+" "
          case (_,-1) => "$\\lfloor$ . "+rstr+" . "
          case (_,_) => ". $\\lfloor$ . "+rstr+" "
        }
      }
      case "\u231d" => {
        val strrest = substring(str,2,str.length)
        val rstr = if(strrest != "") "$\\urcorner_{"+strrest+"}$" else "$\\urcorner$"
        println(rstr)
        (argtypes.length,prioint) match{
          case (1,_) => "$\\ulcorner$ . "+rstr+" "
          case (_,1) => "$\\ulcorner$ . , . "+rstr+" "
          case (_,-1) => "$\\ulcorner$ . "+rstr+" . "
          case (_,_) => ". $\\ulcorner$ . "+rstr+" "
        }
      }
      case "\u27e7" => {
        val strrest = substring(str,2,str.length)
        val rstr = if(strrest != "") "$\\Rsem_{"+strrest+"}$" else "$\\Rsem$"
        println(rstr)
        (argtypes.length,prioint) match{
          case (1,_) => "$\\Lsem$ . "+rstr+" "
          case (_,1) => "$\\Lsem$ . , . "+rstr+" "
          case (_,-1) => "$\\Lsem$ . "+rstr+" . "
          case (_,_) => ". $\\Lsem$ . "+rstr+" "
        }
      }
      case "}" => {
        val strrest = substring(str,2,str.length)
        val rstr = if(strrest != "") "$\\mbox{\\}}_{"+strrest+"}$" else "\\}"
        (argtypes.length,prioint) match{
          case (1,_) => "\\{ . "+rstr+" "
          case (_,1) => "\\{ . , . "+rstr+" "
          case (_,-1) => "\\{ . "+rstr+" . "
          case (_,_) => ". \\{ . "+rstr+" "
        }
      }
      // The square-bracket form ignores arity and priority and always prints one argument before
      // the bracket and one inside.
      case "]" => {
        val strrest = substring(str,2,str.length)
        val rstr = if(strrest != "") "$]_{"+strrest+"}$" else "$]$"
        ". $[$ . "+rstr+" "
      }
      // Names that do not start with one of the bracket characters use latex(this), with dots
      // placed by fixity.
      case _ if(infixfctp) => ". "+lfct+" . "
      case _ if(postfixfctp) => ". "+lfct+" "
      case _ if(prefixfctp) => lfct+" . "
      case _ => lfct+" "
    }
  }

  def latex_fctprddef_sym_prio(alwaysp : Boolean) = latex_fctprddef_sym+latex_fctprddef_prio(alwaysp)

  def latex_fctdef = latex_fctprddef_sym+latex_fctdef_sorts(this)+latex_fctprddef_prio(false)+";"
  /**
   * Partial variants only write a note to standard error and then give the same text as the total
   * form.
   */
  def latex_pfctdef = {System.err.println("TODO: latex ignored domain of partial fct");latex_fctprddef_sym+latex_fctdef_sorts(this)+latex_fctprddef_prio(false)+";"}

  def latex_fctdef_tab = latex_fctprddef_sym+latex_fctdef_sorts_tab(this)+latex_fctprddef_prio(false)+";"
  def latex_pfctdef_tab = {System.err.println("TODO: latex ignored domain of partial fct");
                           latex_fctprddef_sym+latex_fctdef_sorts_tab(this)+latex_fctprddef_prio(false)+";"}

  /**
   * Predicates have no result sort. The tab variant starts with "& : & " so the columns line up in
   * a tabular environment.
   */
  def latex_prddef_sorts_tab = "& : & "+argtypes.map(_.latex_basictype).mkString(" $\\times$ ")
  def latex_prddef_sorts = " : "+argtypes.map(_.latex_basictype).mkString(" $\\times$ ")

  def latex_prddef = latex_fctprddef_sym+latex_prddef_sorts+latex_fctprddef_prio(false)+";"
  def latex_pprddef = {System.err.println("TODO: latex ignored domain of partial prd");latex_fctprddef_sym+latex_prddef_sorts+latex_fctprddef_prio(false)+";"}

  def latex_prddef_tab = latex_fctprddef_sym+latex_prddef_sorts_tab+latex_fctprddef_prio(false)+";"
  def latex_pprddef_tab = {System.err.println("TODO: latex ignored domain of partial prd");
                           latex_fctprddef_sym+latex_prddef_sorts_tab+latex_fctprddef_prio(false)+";"}

}

/* Programs */

trait LatexSpecificationMethodType {this: MethodType =>


  /* Procedures */

  def latex_procdef_proctype_tab = {
    val lvals = mvalueparams.map(_.latex_basictype).mkString(" $\\times$ ")
    val lvars = {val ps = mvarparams.map(_.latex_basictype); if(ps.isEmpty) "" else": "+(ps.mkString(" $\\times$ "))}
    val louts = {val ps = moutparams.map(_.latex_basictype); if(ps.isEmpty) "" else": "+(ps.mkString(" $\\times$ "))}
    // A unit result type prints no arrow.
    val lres = if(resulttype == GlobalSig.unit_type) "" else " -> "+ resulttype.latex_basictype
    "& "+lvals + " & "+ pp(lvars + louts+lres)
  }
  def latex_procdef_proctype = {
    // The value sorts are joined without a leading space and " : " always follows them. For values
    // nat and int, no var parameters and one out parameter bool, the result is "nat$\times$ int :
    // : bool".
    val lvals = mvalueparams.map(_.latex_basictype).mkString("$\\times$ ")
    val lvars = {val ps = mvarparams.map(_.latex_basictype); if(ps.isEmpty) "" else ps.mkString(" $\\times$ ")}
    val louts = {val ps = moutparams.map(_.latex_basictype); if(ps.isEmpty) "" else " : "+(ps.mkString(" $\\times$ "))}
    val lres = if(resulttype == GlobalSig.unit_type) "" else " -> "+ resulttype.latex_basictype
    lvals + " : "+ lvars + louts+lres
  }
}

trait LatexSpecificationMorphism {this: Morphism =>

  /* Specs and Modules */

  def latex_morphism_intern = latex_symrens(symrenlist)

}

/* Types, Constructors, Modules and Specs */

trait LatexSpecificationConstructordef {this: Constructordef  =>

  /* Constructordef: returns list of string tuples for symboltable */

  def cdef_symcomments = ((latex(constructorop),latex(constructorcomment))::
                          selectorlist.map(sel => sel.sel_symcomment) ::: (if(hasprd) List((latex(constructorprd),latex(constructorprdcomment))) else List()))

  def latex_constructordef = {
    // A constructor without selectors prints as a constant, with no parentheses and no priority
    // clause.
    val sels = if(selectorlist.isEmpty) Nil else selectorlist
    val lsym = if(selectorlist.isEmpty) constructorop.latex_constdef_sym else constructorop.latex_fctprddef_sym
    val lsels = sels.map(_.latex_selectordef)
    val lprio = if(selectorlist.isEmpty) "" else constructorop.latex_fctprddef_prio(false)
    val lrest = if(!hasprd) "" else " {\\bf with} " + constructorprd.latex_fctprddef_sym_prio(false)
    val str =if(sels.isEmpty) lsym+lprio+lrest else lsym+" ("+lsels.mkString(" ")+")"+lprio+lrest
    // long definitions get one selector per line
    if (!sels.isEmpty && str.length>= 90)
    {lsym+" ("+(lsels.map(_+" \\\\\n").mkString)+")"+lprio+lrest
    }
    else str
  }
}


trait LatexSpecificationAnyModule{this: AnyModule =>

  def latex_module(some_spec_names : List[String]) = {
    // The three names are used in order: the module label and title, the exported spec and the
    // imported spec.
    val spec_names = gobble_names("the-spec",3, some_spec_names)
    val lmap = this match {
      case mod:Module => mod.mapping.latex_mapping_intern
      // StateModule1 has no mapping to print, so fixed text stands in its place.
      case _: StateModule1 => "abstraction relation ???"
    }
    val ispec = implemspec
    val sigispec = ispec.signature
    val lprocs = latex_procdefs(sigispec.proclist)
    val lvars = latex_vardefs(sigispec.varlist)
    val lpdl = LatexSequent.pp_latex_declarations(false,ispec.decllist,param_latex_short_text)
    "\\label{"+spec_names.head+"-module}%\n"+
    (if(modulep) "module" else "data module")+" = \\\\\n"+
    "{\\bf "+latex(spec_names.head)+"}\\\\\n"+
    "{\\bf export} "+latex(spec_names(1))+"\\\\\n"+ lmap + "\n\\\\\n"+
    "{\\bf implementation}\\\\\n"+
    "{\\bf import} "+latex(spec_names(2))+"\\\\\n"+ "\\\\\n"+
    // A blank-line separator follows the procedure and variable sections only when they are
    // non-empty.
    lprocs + (if(lprocs=="") "" else "\\\\\n"+"\\\\\n")+lvars + (if(lvars=="") "" else "\\\\\n"+"\\\\\n")+
    "\n               {\\bf declaration}\n\n"+
    lpdl+"\n\n"  }
}
