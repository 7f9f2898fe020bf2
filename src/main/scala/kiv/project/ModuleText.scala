package kiv.project

import kiv.module.{AnyModule, CheckModule}
import kiv.parser.Parse
import kiv.prog.Declaration
import kiv.spec._
import zentelio.util.Usererror

/** Module texts (the file module.utf8 of a module's folder): the implementation of the export spec
  * by procedures over the import spec (both given by the development graph),
  * {{{
  *   module "comment"
  *     procedures APPEND(list, list; ; list);
  *     mapping append implemented by APPEND;
  *     declarations
  *       APPEND(l, l1; ; l2) { if l = nil then l2 := l1 else { ... } }
  *   end module
  * }}}
  * The procedures section is that of a specification text; each operation of the export spec named
  * in the mapping is implemented by the procedure; the declarations are in the program syntax. */
object ModuleText {
  /** the module of the text over the export spec espec and the import spec ispec */
  def module_of_text(modulename: String, text: String, espec: Spec, ispec: Spec): AnyModule = {
    val body = text.trim
    if (!body.startsWith("module") || !body.endsWith("end module"))
      throw Usererror("The module " + modulename + ": the text must read module ... end module.")
    val inner = body.stripPrefix("module").stripSuffix("end module")
    val (comment, rest) = {
      val r = inner.trim
      if (r.startsWith("\"")) (r.drop(1).takeWhile(_ != '"'), r.drop(1).dropWhile(_ != '"').drop(1)) else ("", r)
    }
    def section(s: String, kw: String): (String, String) = {
      val m = ("(?s)(.*?)\\b" + kw + "\\b(.*)").r
      s match { case m(before, after) => (before, after); case _ => throw Usererror("The module " + modulename + " has no " + kw + " section.") }
    }
    val (sigtext, afterm) = section(rest, "mapping")
    val (maptext, decltext) = section(afterm, "declarations")
    val (prespec, pa) = Parse.parse_prespec("specification\n" + sigtext + "\nend specification", List((ispec.specname, ispec)))
    val procs = prespec.presignature.procdeflist.map(p => (pa.mkparsedproc(p.symloc.sym, Some(p.symloc.loc)), p.comment.str))
    val csig = kiv.signature.Csignature(Nil, Nil, procs, Nil, Nil)
    val symmaps = maptext.trim.stripSuffix(";").split(",").toList.map(_.trim).filter(_.nonEmpty).map { entry =>
      entry.split("\\s+implemented\\s+by\\s+").toList match {
        case List(opname, procname) =>
          val op = espec.specsignature.oplist.find(_.opsym.name == opname).getOrElse(
            throw Usererror("The export spec " + espec.specname + " has no operation " + opname + "."))
          val proc = procs.map(_._1).find(_.procsym.name == procname).getOrElse(
            throw Usererror("The module " + modulename + " declares no procedure " + procname + "."))
          Opsymmap(op, List(Isproc(proc))): Symmap
        case _ => throw Usererror("The module " + modulename + ": bad mapping entry " + entry + ".")
      }
    }
    val decls = pa.parse_procdecls_string(decltext).map(pd => Declaration(pd.proc.procsym.name, pd, ""))
    // the implementation and the module spec are named as construct_new_module_from_old names them
    val implspec = EnrGenspecConstrs.mkenrichedspec(ispec.specname, List(ispec), csig, Nil, Nil, Nil, decls, comment, Nil)
    val modspec = InstspecConstr.mkinstantiatedspec(espec.specname, Nil, espec, List(implspec), Mapping(symmaps, Nil, Nil), comment)
    CheckModule.mkmodule(modspec, Nil)
  }
}
