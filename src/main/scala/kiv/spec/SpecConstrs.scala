/*
 * Builds specification values of each kind (basic data, generic data, enriched, generic, complex,
 * rule, renamed, actualized, instantiated) from their declared parts. The enriched, generic and
 * complex constructors first run check_enrichedspec and throw through check_or_fail on any
 * message. They then split declarations from annotations and call spec_parts, which merges the own
 * parts with those of the subspecifications into the eight trailing fields of the result. Generic
 * kinds also fold the parameter specification's own parts into the parameter parts. Renamed,
 * actualized and instantiated specifications start from an existing specification, drop its
 * parameter parts and apply a morphism or mapping to the rest; MorphismFct does the same for data
 * type definitions and extension axioms.
 */
package kiv.spec

import kiv.expr._
import kiv.parser.Machine1
import kiv.proof.Seq
import kiv.prog._
import kiv.signature.{Csignature, GlobalSig, SigdefConstrs, Signature}
import zentelio.printer.Location
import zentelio.util.Typeerror
import zentelio.util.Primitive.{detunion, sdetunion}

/** The parts of a specification collected from its subspecifications and its own parts:
  * parameter signature, axioms and declarations, signature, generation clauses, axioms,
  * declarations and labels (the last eight fields of most specification kinds). */
case class SpecParts(specparamsignature: Signature, specparamaxioms: List[Seq], specparamdecls: List[Anydeclaration],
                     specsignature: Signature, specgens: List[Gen], specaxioms: List[Seq], specdecls: List[Anydeclaration],
                     speclabels: List[LabelVars1])

/** Functions shared by the constructors of specifications. */
object Specs {
  /**
   * Start value of the sig_union fold, so sig_union(Nil) yields this signature.
   */
  val empty_signature: Signature = Signature(Nil, Nil, Nil, Nil)
  def csig_of(sig: Signature): Csignature =
    // Every sort, operation, procedure and variable is paired with an empty comment, and the fifth
    // list is left empty.
    Csignature(sig.sortlist.map((_, "")), sig.oplist.map((_, "")), sig.proclist.map((_, "")), sig.varlist.map((_, "")), Nil)
  /**
   * Folds left to right, with the accumulated signature as the receiver of each signature_union
   * call.
   */
  def sig_union(sigs: List[Signature]): Signature = sigs.foldLeft(empty_signature)(_ signature_union _)
  def sig_minus(a: Signature, b: Signature): Signature =
    // Keeps a's symbols in a's order and drops those contained in b, by equality. For example, a
    // with sorts [elem, list] minus b with sorts [elem] gives [list]; the other three lists are
    // handled the same way.
    Signature(a.sortlist.filterNot(b.sortlist.contains), a.oplist.filterNot(b.oplist.contains),
      a.proclist.filterNot(b.proclist.contains), a.varlist.filterNot(b.varlist.contains))

  /** the collected parts of a specification with the subspecifications specs and the own parts;
    * the parameter parts come from the subspecifications */
  def spec_parts(specs: List[Spec], sig: Signature, gens: List[Gen], axioms: List[Theorem], decls: List[Anydeclaration],
                 labels: List[LabelVars1]): SpecParts = {
    // The parameter signature comes only from the subspecifications, never from sig. With no
    // subspecifications it is empty_signature.
    val psig = sig_union(specs.map(_.specparamsignature))
    // The own variables together with every subspecification's variables; the merged signature's
    // variables are replaced by this list.
    val spvars = sdetunion(sig.varlist, specs.flatMap(_.specvars))
    // Each fold starts from the own list (gens, the axioms' sequents, decls, labels) and adds each
    // subspecification's list in turn. The parameter axioms and declarations start empty. Theorem
    // names are dropped here: only the sequents are kept.
    SpecParts(psig, specs.foldLeft(List[Seq]())((l, s) => sdetunion(l, s.specparamaxioms)),
      specs.foldLeft(List[Anydeclaration]())((l, s) => sdetunion(l, s.specparamdecls)),
      sig_union(specs.map(_.specsignature) :+ sig).replvars(spvars),
      specs.foldLeft(gens)((l, s) => detunion(l, s.specgens)),
      specs.foldLeft(axioms.map(_.theoremseq))((l, s) => sdetunion(l, s.specaxioms)),
      specs.foldLeft(decls)((l, s) => sdetunion(l, s.specdecls)),
      specs.foldLeft(labels)((l, s) => detunion(l, s.speclabels)))
  }

  /** the used specifications with the new specifications in place of the old ones (the new ones are
    * the last of newspecs, in the same order) */
  def replace_extint(extintusedspeclist: List[ExtIntSpec], newspecs: List[Spec]): List[ExtIntSpec] =
    // Pairs the used specifications with the last n of newspecs, where n =
    // extintusedspeclist.length. For example, two used specifications and newspecs [p, a, b] pair
    // with [a, b]. If newspecs is shorter, zip drops the unmatched trailing ExtIntSpecs.
    extintusedspeclist.zip(newspecs.takeRight(extintusedspeclist.length)).map { case (ei, s) => ei.copy(usedspec = s) }

  /** throws the messages of a failed check */
  def check_or_fail(msgs: List[(String, Option[Location])], what: String): Unit =
    // Does nothing on an empty list. Otherwise the messages, followed by what without a location,
    // become one Typeerror.
    if (msgs.nonEmpty) throw Typeerror(msgs.map(m => (m._1, m._2)) :+ ((what, None)))

  /**
   * Hands the raw declarations and label assertions, together with the annotations and label
   * variables of the subspecifications, to SpecAssertions.extractAnnotations. It returns the
   * declarations, the label assertions and the label variables that the constructors pass on to
   * spec_parts.
   */
  def declarations_and_annotations(specname: String, specs: List[Spec], rawdecllist: List[Anydeclaration],
                                   labassertions: List[LabelRangedAssertions0]): (List[Anydeclaration], List[LabelAssertions2], List[LabelVars1]) =
    SpecAssertions.extractAnnotations(specname, rawdecllist, labassertions,
      SpecAssertions.annotations_speclist(specs), SpecAssertions.labvars_speclist(specs))
}

/** Checks of the parts of enriched, generic and data specifications. */
object CheckEnrGenDataspec {
  /** the errors of an enrichment of specs by sig, generation clauses, axioms, theorems and
    * declarations: declared procedures missing from the signatures or declared twice, generation
    * clauses over unknown operations, axioms and theorems with the same name */
  def check_enrichedspec(specs: List[Spec], sig: Signature, cgenlist: List[Gen], axiomlist: List[Theorem], theoremlist: List[Theorem],
                         decls: List[Anydeclaration], optloc: Option[Location], checkdecls: Boolean): List[(String, Option[Location])] = {
    // The own signature joined with all subspecification signatures; declarations and generation
    // clauses are checked against it.
    val allsig = Specs.sig_union(specs.map(_.specsignature) :+ sig)
    // Procedures of the own declarations of the four kinds tested here; any other declaration is
    // ignored by the check.
    val declprocs = decls.filter(d => d.declarationp || d.extdeclarationp || d.opdeclarationp || d.labopdeclp).map(_.declproc)
    // The same procedures, taken from the subspecifications' declarations, so a redeclaration of
    // an inherited procedure counts as declared twice.
    val subprocs = specs.flatMap(_.specdecls).filter(d => d.declarationp || d.extdeclarationp || d.opdeclarationp || d.labopdeclp).map(_.declproc)
    // A declaration without a location (null) falls back to optloc.
    val loc = (d: Anydeclaration) => Option(d.location).orElse(optloc)
    // With checkdecls false there are no declaration errors. Otherwise each declaration gives up
    // to two messages.
    val declerrs = if (!checkdecls) Nil else decls.filter(d => d.declarationp || d.extdeclarationp || d.opdeclarationp || d.labopdeclp).flatMap { d =>
      // A procedure declared twice among the own declarations is reported once for each of its
      // declarations, since both see a count above 1.
      val p = d.declproc
      (if (allsig.proclist.contains(p)) Nil else List(("procedure " + p.procsym.name + " is declared but not in the signature", loc(d)))) :::
        (if (declprocs.count(_ == p) > 1 || subprocs.contains(p)) List(("procedure " + p.procsym.name + " is declared twice", loc(d))) else Nil)
    }
    // Only elements that are an Op are checked; collect skips every other element. An unknown
    // operation is reported once per clause that uses it.
    val generrs = cgenlist.flatMap(g => g.genoplist.collect {
      case op: Op if !allsig.oplist.contains(op) => ("generation clause uses the unknown operation " + op.opsym.name, optloc)
    })
    val names = (axiomlist ::: theoremlist).map(_.theoremname)
    // The diff leaves the extra occurrences: names [a, b, a, a] minus distinct [a, b] leaves [a,
    // a], and distinct reduces this to one message for a. Axioms and theorems share one namespace.
    val nameerrs = names.diff(names.distinct).distinct.map(n => ("two axioms or theorems named " + n, optloc))
    // An empty result means the check passed; messages come in the order declarations, generation
    // clauses, names.
    declerrs ::: generrs ::: nameerrs
  }
}

/** Constructors of data specifications. */
object DataspecConstrs {
  /** one generation clause per data type: the sort generated by its constructors */
  def gens_of_datasortdefs(dsds: List[Datasortdef]): List[Gen] = dsds.map { d =>
    val cs = d.constructorops
    // Constructors without a function type (constants) go in the first list and those with a
    // function type in the second; freep is passed through.
    Gen(d.datasort, cs.filterNot(_.typ.funtypep), cs.filter(_.typ.funtypep), d.freep)
  }
  def sig_of_datasortdefs(dsds: List[Datasortdef], varcommentlist: List[(Xov, String)], sizefcts: List[(Op, String)],
                          lessprds: List[(Op, String)]): Csignature =
    // Sorts are the type constructors of the data sorts. Operations come per constructor as the
    // constructor, its selectors and its optional test predicate, then the size functions and less
    // predicates. There are no procedures.
    Csignature(dsds.map(d => (d.datasort.tyco, "")),
      dsds.flatMap(_.constructordeflist).flatMap(c => (c.constructorop, c.constructorcomment) :: c.selectorlist.map(s => (s.selectorop, s.selectorcomment)) :::
        c.optconstructorprd.toList.map((_, c.constructorprdcomment))) ::: sizefcts ::: lessprds,
      Nil, varcommentlist, Nil)

  /** the axioms of the selectors and test predicates: sel_i(c(x1, ..., xn)) = xi,
    * c?(c(x1, ..., xn)) and not d?(c(x1, ..., xn)) for the other constructors d */
  def datatype_axioms(dsds: List[Datasortdef]): List[Theorem] = dsds.flatMap { d =>
    d.constructordeflist.flatMap { c =>
      // A constant constructor has no argument types, so it gets no variables below.
      val argtys = if (c.constructorop.typ.funtypep) c.constructorop.typ.typelist else Nil
      // One fresh variable per argument type, e.g. two variables for a constructor of type (elem ×
      // list → list).
      val xs = Variables.get_new_vars_for_types(argtys, argtys.map(_ => false), Nil, Nil, false)
      // A constant constructor stands alone; otherwise it is applied to the fresh variables.
      val term = if (xs.isEmpty) c.constructorop.toInstOp else Ap(c.constructorop.toInstOp, xs)
      val cname = c.constructorop.opsym.name
      // zip pairs the i-th selector with the i-th variable; a surplus on either side is dropped.
      // The axiom is named selector-constructor.
      val selaxs = c.selectorlist.zip(xs).map { case (s, x) =>
        Theorem(s.selectorop.opsym.name + "-" + cname, Seq(Nil, List(Exprfuns.mkeq(Ap(s.selectorop.toInstOp, List(term)), x))), Nil, "")
      }
      // Runs over every constructor c2 of the same data sort that has a test predicate. Reference
      // equality picks the positive form only for c itself. For constructors c and d with tests c?
      // and d?, the term c(x) yields c?(c(x)) and not d?(c(x)).
      val prdaxs = d.constructordeflist.flatMap(c2 => c2.optconstructorprd.toList.map { p =>
        val fma = Ap(p.toInstOp, List(term))
        Theorem(p.opsym.name + "-" + cname, Seq(Nil, List(if (c2 eq c) fma else Exprfuns.mkneg(fma))), Nil, "")
      })
      selaxs ::: prdaxs
    }
  }

  /**
   * Not checked: the parts come only from the data type definitions and the subspecifications,
   * with no declarations or labels.
   */
  def mkbasicdataspec(specname: String, speclist: List[Spec], datasortdeflist: List[Datasortdef], varcommentlist: List[(Xov, String)],
                      sizefctcommentlist: List[(Op, String)], lessprdcommentlist: List[(Op, String)], speccomment: String): Spec = {
    val csig = sig_of_datasortdefs(datasortdeflist, varcommentlist, sizefctcommentlist, lessprdcommentlist)
    val axs = datatype_axioms(datasortdeflist)
    val p = Specs.spec_parts(speclist, csig.csigtosig, gens_of_datasortdefs(datasortdeflist), axs, Nil, Nil)
    BasicdataSpec4(specname, speclist, datasortdeflist, varcommentlist, sizefctcommentlist, lessprdcommentlist, speccomment, csig, axs,
      p.specparamsignature, p.specparamaxioms, p.specparamdecls, p.specsignature, p.specgens, p.specaxioms, p.specdecls, p.speclabels)
  }

  /** a data specification over the parameter specification paramspec: its signature and axioms are
    * the parameter parts */
  def mkgendataspec(specname: String, paramspec: Spec, usedspecs: List[Spec], datasortdeflist: List[Datasortdef],
                    varcommentlist: List[(Xov, String)], sizefctcommentlist: List[(Op, String)], lessprdcommentlist: List[(Op, String)],
                    speccomment: String): Spec = {
    val csig = sig_of_datasortdefs(datasortdeflist, varcommentlist, sizefctcommentlist, lessprdcommentlist)
    val axs = datatype_axioms(datasortdeflist)
    // paramspec is first in the list given to spec_parts, so its parameter parts are collected
    // like those of the used specifications.
    val specs = paramspec :: usedspecs
    val p = Specs.spec_parts(specs, csig.csigtosig, gens_of_datasortdefs(datasortdeflist), axs, Nil, Nil)
    // The parameter parts are extended with paramspec's own signature, axioms and declarations, so
    // the whole parameter specification counts as parameter.
    GendataSpec5(specname, paramspec, usedspecs, specs, datasortdeflist, varcommentlist, sizefctcommentlist, lessprdcommentlist, speccomment,
      csig, axs, p.specparamsignature.signature_union(paramspec.specsignature), sdetunion(p.specparamaxioms, paramspec.specaxioms),
      sdetunion(p.specparamdecls, paramspec.specdecls), p.specsignature, p.specgens, p.specaxioms, p.specdecls, p.speclabels)
  }
}

/** Constructors of enriched and generic specifications. */
object EnrGenspecConstrs {
  def mkenrichedspec(specname: String, speclist: List[Spec], csignature: Csignature, cgenlist: List[Gen], axiomlist: List[Theorem],
                     theoremlist: List[Theorem], rawdecllist: List[Anydeclaration], speccomment: String,
                     labassertions: List[LabelRangedAssertions0]): Spec = {
    val sig = csignature.csigtosig
    // The check runs on the raw declarations and throws before any part is merged.
    Specs.check_or_fail(CheckEnrGenDataspec.check_enrichedspec(speclist, sig, cgenlist, axiomlist, theoremlist, rawdecllist, None, true),
      "type error in enriched specification " + specname)
    val (decllist, annotations, labels) = Specs.declarations_and_annotations(specname, speclist, rawdecllist, labassertions)
    val p = Specs.spec_parts(speclist, sig, cgenlist, axiomlist, decllist, labels)
    // Available submachines of all subspecifications are joined and deduplicated.
    EnrichedSpec4(specname, speclist, speclist.flatMap(_.availablesubmachines).distinct, csignature, cgenlist, axiomlist, theoremlist,
      rawdecllist, decllist, annotations, labassertions, speccomment, Nil,
      p.specparamsignature, p.specparamaxioms, p.specparamdecls, p.specsignature, p.specgens, p.specaxioms, p.specdecls, p.speclabels)
  }

  /** a generic specification: the parameter specification's parts become parameter parts */
  def mkgenspec(specname: String, paramspec: Spec, usedspecs: List[Spec], csignature: Csignature, cgenlist: List[Gen],
                axiomlist: List[Theorem], theoremlist: List[Theorem], rawdecllist: List[Anydeclaration], speccomment: String,
                labassertions: List[LabelRangedAssertions0]): Spec = {
    // The parameter specification is treated as the first subspecification for checking and
    // merging.
    val specs = paramspec :: usedspecs
    val sig = csignature.csigtosig
    Specs.check_or_fail(CheckEnrGenDataspec.check_enrichedspec(specs, sig, cgenlist, axiomlist, theoremlist, rawdecllist, None, true),
      "type error in generic specification " + specname)
    val (decllist, annotations, labels) = Specs.declarations_and_annotations(specname, specs, rawdecllist, labassertions)
    val p = Specs.spec_parts(specs, sig, cgenlist, axiomlist, decllist, labels)
    // As in mkgendataspec, paramspec's signature, axioms and declarations are added to the
    // parameter parts.
    GenSpec4(specname, paramspec, usedspecs, specs, csignature, cgenlist, axiomlist, theoremlist, rawdecllist, decllist, annotations,
      labassertions, speccomment, Nil, p.specparamsignature.signature_union(paramspec.specsignature),
      sdetunion(p.specparamaxioms, paramspec.specaxioms), sdetunion(p.specparamdecls, paramspec.specdecls),
      p.specsignature, p.specgens, p.specaxioms, p.specdecls, p.speclabels)
  }
}

/** Constructor of complex specifications, and the predefined specification of bool. */
object ComplexspecConstr {
  /**
   * Built on first use: the predefined signature with empty comments and no further parts.
   */
  lazy val BoolSpec: Spec = BasicSpec3("bool", Specs.csig_of(SigdefConstrs.predef_sig), Nil, Nil, Nil, "the predefined booleans")

  def mkcomplexspec(specname: String, parameterspeclist: List[Spec], extintusedspeclist: List[ExtIntSpec], datasortdeflist: List[Datasortdef],
                    varcommentlist: List[(Xov, String)], sizefctcommentlist: List[(Op, String)], lessprdcommentlist: List[(Op, String)],
                    csignature: Csignature, cgenlist: List[Gen], axiomlist: List[Theorem], theoremlist: List[Theorem],
                    rawdecllist: List[Anydeclaration], speccomment: String, labassertions: List[LabelRangedAssertions0]): Spec = {
    // Parameter specifications first, then the specifications inside the ExtIntSpecs.
    val specs = parameterspeclist ::: extintusedspeclist.map(_.usedspec)
    // Variable comments are left out here, so dsig adds the data sorts and their operations but no
    // variables.
    val dsig = DataspecConstrs.sig_of_datasortdefs(datasortdeflist, Nil, sizefctcommentlist, lessprdcommentlist).csigtosig
    val sig = csignature.csigtosig.signature_union(dsig)
    // The data type generation clauses are checked together with the own ones against sig, which
    // includes the data operations.
    val gens = detunion(DataspecConstrs.gens_of_datasortdefs(datasortdeflist), cgenlist)
    Specs.check_or_fail(CheckEnrGenDataspec.check_enrichedspec(specs, sig, gens, axiomlist, theoremlist, rawdecllist, None, true),
      "type error in specification " + specname)
    // The data type axioms are built after the check and not name-checked; they are merged as own
    // axioms and also stored separately.
    val genaxs = DataspecConstrs.datatype_axioms(datasortdeflist)
    val (decllist, annotations, labels) = Specs.declarations_and_annotations(specname, specs, rawdecllist, labassertions)
    val p = Specs.spec_parts(specs, sig, gens, axiomlist ::: genaxs, decllist, labels)
    // The parameter parts are extended with every parameter specification's signature, axioms and
    // declarations.
    ComplexSpec4(specname, parameterspeclist, specs, extintusedspeclist, datasortdeflist, varcommentlist, sizefctcommentlist,
      lessprdcommentlist, csignature, cgenlist, axiomlist, theoremlist, rawdecllist, decllist, annotations, labassertions, speccomment,
      Nil, genaxs, p.specparamsignature.signature_union(Specs.sig_union(parameterspeclist.map(_.specsignature))),
      parameterspeclist.foldLeft(p.specparamaxioms)((l, s) => sdetunion(l, s.specaxioms)),
      parameterspeclist.foldLeft(p.specparamdecls)((l, s) => sdetunion(l, s.specdecls)),
      p.specsignature, p.specgens, p.specaxioms, p.specdecls, p.speclabels)
  }
}

/** Constructor of rule specifications. */
object GenerateRulespec {
  def mkrulespec(specname: String, speclist: List[Spec], ruleopcommentlist: List[(Op, String)], varcommentlist: List[(Xov, String)],
                 rulelist: List[Rulespecrule], speccomment: String): Spec = {
    // The signature holds only the rule operations and the variables; no check runs, and there are
    // no own generation clauses, axioms, declarations or labels.
    val csig = Csignature(Nil, ruleopcommentlist, Nil, varcommentlist, Nil)
    val p = Specs.spec_parts(speclist, csig.csigtosig, Nil, Nil, Nil, Nil)
    RuleSpec5(specname, speclist, csig, ruleopcommentlist, varcommentlist, rulelist, speccomment, Nil, Nil,
      p.specparamsignature, p.specparamaxioms, p.specparamdecls, p.specsignature, p.specgens, p.specaxioms, p.specdecls, p.speclabels)
  }
}

/** Constructors of renamed and actualized specifications. */
object CheckRenActspec {
  /**
   * Maps only the theorem's sequent; every other field is kept.
   */
  private def mapped_theorem(morphism: Morphism)(th: Theorem): Theorem = th.copy(theoremseq = th.theoremseq.apply_morphism(morphism))

  /** the specification with all its symbols renamed by the morphism */
  def mkrenamedspec(specname: String, basespec: Spec, morphism: Morphism, speccomment: String): Spec = {
    // The base specification's variables are passed as the avoid list of each signature mapping.
    val avoid = basespec.specvars
    // Every part is mapped by the morphism except the labels, which are kept unchanged.
    RenamedSpec5(specname, basespec, List(basespec), morphism, speccomment, basespec.axiomlist.map(mapped_theorem(morphism)),
      basespec.specparamsignature.apply_morphism(morphism, avoid), basespec.specparamaxioms.map(_.apply_morphism(morphism)),
      basespec.specparamdecls.map(_.apply_morphism(morphism)), basespec.specsignature.apply_morphism(morphism, avoid),
      basespec.specgens.map(_.apply_morphism(morphism)), basespec.specaxioms.map(_.apply_morphism(morphism)),
      basespec.specdecls.map(_.apply_morphism(morphism)), basespec.speclabels)
  }

  /** the generic specification with its parameter renamed into the actual specifications: the
    * parameter parts are replaced by those of the actual specifications */
  def mkactualizedspec(specname: String, genspec: Spec, actualspecs: List[Spec], morphism: Morphism, speccomment: String): Spec = {
    // The actual specifications' variables are passed as the avoid list.
    val avoid = actualspecs.flatMap(_.specvars)
    // Only the body signature, without the parameter symbols, is renamed; the actual
    // specifications supply the rest.
    val bodysig = Specs.sig_minus(genspec.specsignature, genspec.specparamsignature).apply_morphism(morphism, avoid)
    // Body axioms are those not among the parameter axioms, by equality. They bypass spec_parts
    // (which gets Nil) and are joined in front of the merged axioms afterwards.
    val bodyaxioms = genspec.specaxioms.filterNot(genspec.specparamaxioms.contains).map(_.apply_morphism(morphism))
    val bodydecls = genspec.specdecls.filterNot(genspec.specparamdecls.contains).map(_.apply_morphism(morphism))
    // genspec is not passed to spec_parts, so the parameter parts come only from the actual
    // specifications.
    val p = Specs.spec_parts(actualspecs, bodysig, genspec.specgens.map(_.apply_morphism(morphism)), Nil, bodydecls, genspec.speclabels)
    ActualizedSpec5(specname, genspec, actualspecs, genspec :: actualspecs, morphism, speccomment,
      genspec.axiomlist.map(mapped_theorem(morphism)), p.specparamsignature, p.specparamaxioms, p.specparamdecls,
      p.specsignature, p.specgens, sdetunion(bodyaxioms, p.specaxioms), p.specdecls, p.speclabels)
  }
}

/** Constructor of instantiated specifications. */
object InstspecConstr {
  /** the generic specification genspec with its parameter mapped by mapping to the actual
    * specifications; parameterspecs are the parameter specifications that stay parameters */
  def mkinstantiatedspec(specname: String, parameterspecs: List[Spec], genspec: Spec, actualspecs: List[Spec], mapping: Mapping,
                         speccomment: String): Spec = {
    // Both variable lists are passed to each mapping call below.
    val genvars = genspec.specvars
    val actvars = actualspecs.flatMap(_.specvars)
    val bodysig = Specs.sig_minus(genspec.specsignature, genspec.specparamsignature).apply_mapping(mapping, actvars)
    // flatMap, because mapping one axiom may give zero or several axioms.
    val axioms = genspec.specaxioms.filterNot(genspec.specparamaxioms.contains).flatMap(_.apply_mapping_axiom(mapping, genvars, actvars))
    val decls = genspec.specdecls.filterNot(genspec.specparamdecls.contains).map(_.apply_mapping(mapping, genvars, actvars))
    // Generation clauses are likewise mapped to a list each.
    val gens = genspec.specgens.flatMap(_.ap_mapping_gen(mapping, genvars, actvars))
    val specs = parameterspecs ::: genspec :: actualspecs
    // spec_parts sees the parameter and actual specifications but not genspec; its body reaches
    // the result only through bodysig, decls, gens and axioms.
    val p = Specs.spec_parts(parameterspecs ::: actualspecs, bodysig, gens, Nil, decls, genspec.speclabels)
    // The body signature is stored as a Csignature with empty comments.
    InstantiatedSpec5(specname, parameterspecs, genspec, actualspecs, specs, mapping, speccomment, Specs.csig_of(bodysig), Nil, Nil, decls,
      gens, Nil, Nil, Nil, p.specparamsignature, p.specparamaxioms, p.specparamdecls, p.specsignature, p.specgens,
      sdetunion(axioms, p.specaxioms), p.specdecls, p.speclabels)
  }
}

/** Lemma bases under morphisms and mappings: the parts that are lists of data type definitions and
  * extension axioms. */
object MorphismFct {
  def apply_morphism_datasortdefs(dsds: List[Datasortdef], morphism: Morphism): List[Datasortdef] =
    // ap_any returns Any, so each result is cast back to Datasortdef.
    SymTransform.smap(dsds, (d: Datasortdef) => morphism.ap_any(d).asInstanceOf[Datasortdef])
  def apply_morphism_extaxioms(extaxioms: List[Seq], morphism: Morphism): List[Seq] =
    SymTransform.smap(extaxioms, (s: Seq) => s.apply_morphism(morphism))
  /** the data type definitions under the mapping; fails unless every sort is mapped to one sort and
    * each constructor, selector and test to one operation */
  def apply_mapping_datasortdefs(dsds: List[Datasortdef], mapping: Mapping, genvars: List[Xov], actvars: List[Xov]): List[Datasortdef] = {
    // The mapping must give exactly one Op; any other result calls fail.
    def op1(op: Op): Op = mapping.map_op_to_oplist(op, genvars, actvars) match {
      case List(o: Op) => o
      case _ => zentelio.util.Basicfuns.fail
    }
    dsds.map { d =>
      // The data sort must map to exactly one type; comments and freep are kept unchanged.
      d.datasort.ap_hmap(mapping.sortmap) match {
        case List(ty) => Datasortdef(ty, d.constructordeflist.map(c =>
          Constructordef(op1(c.constructorop), c.constructorcomment, c.selectorlist.map(s => Selectordef(op1(s.selectorop), s.selectorcomment)),
            c.optconstructorprd.map(op1), c.constructorprdcomment)), d.freep)
        case _ => zentelio.util.Basicfuns.fail
      }
    }
  }
  /** extension axioms are stated over renamed sorts only: their types are mapped */
  def apply_mapping_extaxioms(extaxioms: List[Seq], sortmap: Sortmap): List[Seq] =
    // Every Type inside each sequent is mapped through sortmap and reduced by
    // MappingFct.single_type.
    SymTransform.smap(extaxioms, (s: Seq) => SymTransform.map_any(s, {
      case ty: Type => MappingFct.single_type(ty.ap_hmap(sortmap))
    }).asInstanceOf[Seq])
}
