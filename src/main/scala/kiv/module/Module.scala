package kiv.module

import kiv.expr.{Expr, Type}
import kiv.prog.Proc
import kiv.spec._
import kiv.util.KivType
import zentelio.util.Typeerror

/** A module: an implementation of an export specification over an import specification. */
abstract class AnyModule extends KivType with kiv.project.DevreloadAnyModule with kiv.latex.LatexSpecificationAnyModule {
  /** the specification the module is built from */
  def modulespec: Spec
  def theoremlist: List[Theorem]
  /** the specification of the implementation */
  def implemspec: Spec
  /** a module with a mapping (not a data module with abstraction relations) */
  def modulep: Boolean = false
}

/** A module given by an instantiated specification: the export specification mapped to the
  * implementation (the actual specification). */
case class Module(modulespec: Spec, theoremlist: List[Theorem]) extends AnyModule {
  override def modulep = true
  def mapping: Mapping = modulespec.mapping
  def implemspec: Spec = modulespec.actualspeclist.headOption.getOrElse(modulespec)
}

/** export type -> import type with the abstraction formula, and optionally the procedure deciding
  * equality of representations */
case class AbstrRelation(exporttype: Type, importtype: Type, absfma: Expr, opteqproc: Option[Proc]) extends KivType
/** an operation or procedure of the export specification implemented by the procedure proc */
case class Opprocrep(opproc: Exprorproc, proc: Proc) extends KivType

/** A data module: the implementation of a data ASM by abstraction relations and operation
  * implementations, with its export and import specifications when known. */
case class StateModule1(modulespec: Spec, absrels: List[AbstrRelation], opprocreplist: List[Opprocrep], optexportspec: Option[Spec],
                        optimportspec: Option[Spec]) extends AnyModule {
  def theoremlist: List[Theorem] = modulespec.theoremlist
  def implemspec: Spec = modulespec
}

/** Construction of modules. */
object CheckModule {
  def mkmodule(modulespec: Spec, theoremlist: List[Theorem]): AnyModule = modulespec match {
    case _: InstantiatedSpec5 => Module(modulespec, theoremlist)
    case _ => throw Typeerror("module: " + modulespec.specname + " is not an instantiated specification")
  }
  /** a data module; each implemented procedure must be declared in the implementation */
  def mkstatemodule(modulespec: Spec, absrels: List[AbstrRelation], opprocreplist: List[Opprocrep], optexportspec: Option[Spec],
                    optimportspec: Option[Spec]): AnyModule = {
    val declared = modulespec.specdecls.filter(d => d.declarationp || d.extdeclarationp || d.opdeclarationp).map(_.declproc)
    val missing = opprocreplist.map(_.proc).filterNot(declared.contains)
    if (missing.nonEmpty) throw Typeerror("data module: procedures without declaration: " + missing.map(_.procsym.name).mkString(", "))
    StateModule1(modulespec, absrels, opprocreplist, optexportspec, optimportspec)
  }
}
