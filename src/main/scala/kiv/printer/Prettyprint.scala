package kiv.printer

import kiv.util.GlobalOptions
import zentelio.printer._
import zentelio.printer.PrepMode.PrepMode

/** A Prepenv that prints the KIV objects without a prep of their own (procedures, parameter lists,
  * type constructors, ...) in the concrete syntax; everything else as the generic Prepenv does. */
class KIVPrepenv(maxlength: Int, mode: PrepMode)
  extends Prepenv(maxlength, mode, _ => 0, KIVPrepenv.printinfo_for_list, Nil, false, false, false, false, false)
{
  override def prep_ppl_obj(container: Any, pos: Int, obj: Any): Prepobj =
    if (get_alias(obj) == null && PrepFct.specialp(obj)) PrepFct.prep_special(this, List(pos), obj)
    else super.prep_ppl_obj(container, pos, obj)
}

object KIVPrepenv {
  /** lists print as (x1, x2, ...) */
  def printinfo_for_list(mode: PrepMode, container: Any, pos: Int, li: List[Any]): Printinfo =
    Printmodes.gen_list_printinfo("(", ", ", ")", Printmodes.list_print_no)
}

/** Pretty printing of any object to a string: pp in ASCII syntax, xpp with Unicode symbols. The
  * lines are broken at GlobalOptions.param_default_line_width. */
object Prettyprint {
  def render(x: Any, mode: PrepMode, width: Int): String = {
    val pe = new KIVPrepenv(width, mode)
    val env = new Printenv(width, 1000, 0)
    env.pp_prepobj_top(pe.prep_ppl_obj(x))
    env.out.toString
  }
  def pp(x: Any): String = render(x, PrepMode.Normal, GlobalOptions.param_default_line_width)
  def xpp(x: Any): String = render(x, PrepMode.X, GlobalOptions.param_default_line_width)
  /** the html variant (angle brackets escaped) */
  def hpp(x: Any): String = render(x, PrepMode.Html, GlobalOptions.param_default_line_width)
}
