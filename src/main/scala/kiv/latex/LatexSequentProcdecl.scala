/*
 * Renders procedure declarations as LaTeX. The head is built from the name and the value and var
 * parameters. The body is inlined when the declaration fits the width or counts as short;
 * otherwise it is laid out with line breaks.
 */
package kiv.latex

import kiv.prog.Procdecl
import kiv.printer.Prettyprint
import LatexBasic._
import LatexSequent._

trait LatexSequentProcdecl {
  this: Procdecl =>

/**
 * Example of the head: with value params only it is "name(vals)". When both kinds are present, it
 * is "name(vals; var vars)" if that fits; otherwise the var part moves to a new line, aligned by a
 * tab stop set to "name(". The body falls back to pp_latex_stm when the declaration does not fit.
 */
def pp_latex_procdecl(asmp: Boolean, text_width: Int): String =
{ val (na, v_list, body) = (proc, fpl, prog);
 val lna = LatexSym.latex(na)
					 val lfvals = latex_termlist(v_list.fvalueparams); 
					 val lfvars = latex_termlist(v_list.fvarparams)
					 val head =
					   if (v_list.fvarparams.isEmpty) lna + "(" + lfvals + ")"
					   else if (v_list.fvalueparams.isEmpty)
					     lna + "(" + lfvars + ")"
					   else if (fits_line(0, Prettyprint.xpp(na) + "(" + 
							      Prettyprint.xpp(v_list) + ")", text_width))
					     lna + "(" + lfvals + "; {\\bf var} " + lfvars + ")"
					   else lna + "(" + lfvals + ";\\\\\\\\\n" +
                         "\\\\tab{" + lna + "(}{\\\\bf var} " + lfvars + ")"
					 if (fits_line(0, this, text_width))
					   { val lbody = body.latex_stm(asmp, false)
					     if (asmp) "\n" + head + " \\{ " + lbody + " \\};\n"
					     else "\n" + head + " {\\bf \\{} " +
					         lbody + " {\\bf \\}};\n" }
					 else { val (offset, prefix) = (0, "")
					        val lbody = (body.pp_latex_stm(asmp, offset, prefix, true, false, false, text_width))._3 
                            
					       if (asmp) head + " \\\\\\\\\n" +
                            "\\\\{\\\\\\\\\n" + lbody + "\\\\\\\\\n\\\\}"
					       else head + " \\\\\\\\\n" +
                            "{\\\\bf \\\\{}\\\\\\\\\n" + lbody + "\\\\\\\\\n{\\\\bf \\\\}}"}
					 }

/**
 * Value params come first. "; " is inserted before the bold "var" only when the value list is
 * non-empty, so a procedure with only var params starts directly with "var".
 */
def latex_procdecl(asmp: Boolean) : String =
{ val (na, v_list, body) = (proc, fpl, prog);
  val lna = LatexSym.latex(na)
        val lfvals = latex_vlist(v_list.fvalueparams)
	val lfvars = if (v_list.fvarparams.isEmpty) lfvals
		     else lfvals + (if (lfvals == "") "" else "; ") +
		          "{\\bf var} " + latex_vlist(v_list.fvarparams)
	val lbody = body.latex_stm(asmp, false)
        if (is_short_procdecl(this))
	  if (asmp) "\n" + lna + "(" + lfvars + ") \\{ " + lbody + " \\}\n"
	  else "\n" + lna + "(" + lfvars + ") {\\bf \\{} " + lbody + " {\\bf \\}}\n"
        else
	 "\n\\\\begin{tabbing}\n" + lna + "(" + lfvars + ")\\\\\\\\\n" +
         "{\\\\bf be}\\\\= {\\\\bf gin}" + "\\\\+ \\\\\\\\ \n" + 
         lbody + " \\\\- \\\\\\\\ \n" +
         " {\\\\bf \\\\}} \n\\\\end{tabbing}\n"
}




}
