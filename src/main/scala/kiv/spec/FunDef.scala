/*
 * Translates a function definition (operator, parameters, body, constructor cuts and splitting
 * rewrites) into another signature. apply_morphism maps every part through a Morphism and always
 * yields a FunDef. apply_mapping builds one variable map (hmap) and uses it for the operator,
 * parameters, body and every cut and rewrite. It returns None when the operator cannot be carried
 * over, and quietly drops any cut or rewrite that fails to translate. A simple mapping takes the
 * ap_simplehmap path; any other takes the ap_hmap path, which adds a check on each translated
 * pattern.
 */
package kiv.spec

import kiv.proof.Seq
import kiv.expr._
import zentelio.util.Primitive.detunionmap
import zentelio.util.Primitive.fsts
import zentelio.util.Primitive.detunion

/**
 * Each constructorcuts entry is (pattern, variable, Gen, flag, sequents). Each splittingRewrites
 * entry is (pattern, condition, flag, optional sequent).
 */
case class FunDef(op:Op, params:List[Xov], body:PExpr, constructorcuts:List[(List[Expr],Xov,Gen,Boolean, List[Seq])], splittingRewrites:List[(List[Expr],Expr,Boolean, Option[Seq])]) {
  def apply_morphism(morph:Morphism) : FunDef =
    FunDef(op.ap_morphism_op(morph),
           params map (_ ap_morphism_xov morph),
           body.apply_morphism_pexpr(morph),
           for ( (pat:List[Expr],vari:Xov,gen:Gen,onlysplit:Boolean, constrrewrites:List[Seq]) <- constructorcuts; mgen:Gen = gen.apply_morphism(morph)) yield {gen.genconstlist; 
                                                                                                                                                                val mconstrrewrites = constrrewrites map (_ apply_morphism morph);
                                                                                                                                                                (pat map (_ apply_morphism morph),vari ap_morphism_xov morph,mgen,onlysplit, mconstrrewrites)},
           for ( (pat,cond,splitonly, optrewrite) <- splittingRewrites; moptrewrite = optrewrite map (_ apply_morphism morph)) yield (pat map (_ apply_morphism morph),cond apply_morphism morph,splitonly, moptrewrite)
         )


  def apply_mapping(mapping:Mapping, genvars:List[Xov], actvars:List[Xov]) : Option[FunDef] = {
    val simple = ApplyMapping.is_simple_mapping(mapping.extsymmaplist, mapping.progopli)
    // Only splitting rewrites that carry a sequent add their pattern variables; a rewrite with
    // None adds an empty list.
    val patvars = detunionmap((srw:(List[Expr],Expr,Boolean, Option[Seq]))=>if (srw._4==None) List() else detunionmap((e:Expr)=>e.vars,srw._1), splittingRewrites);

    // The map covers the parameters, the pattern variables above and every variable of the body.
    // This is why the lookups on params below can use .get directly.
    val hmap = mapping.toSigMap(detunion(params, detunion(patvars, body.allvars)), genvars, actvars)
    val mappedops = op.ap_hmap_op(hmap)
    // Returns None if the operator maps with a non-empty first part, to anything other than
    // exactly one entry, to a non-opp entry, or to an entry whose type differs from its raw op.
    // For example, an op that maps to two ops gives length 2 and so None.
    if (mappedops._1.nonEmpty || mappedops._2.length!=1 || !mappedops._2.head.opp || mappedops._2.head.typ!=mappedops._2.head.rawop.typ) return None
    val newop = mappedops._2.head.rawop.asInstanceOf[Op]
    // A parameter may map to several variables and flatMap concatenates them. One parameter mapped
    // to two variables therefore grows the parameter list by one.
    val newparams = params flatMap (hmap.get(_).get)
    val (newbody,newccuts,newsrews) = if (simple)
                                        (
                                          body.ap_simplehmap_pexpr(hmap),
                                          constructorcuts flatMap
                                              { case (pat:List[Expr],vari:Xov,gen:Gen,onlysplit:Boolean,constrrews:List[Seq]) => 
                                                                          val newvaris = hmap.get(vari).get;
                                                                          val optgen = gen.ap_mapping_gen(mapping, genvars, actvars);
                                                                          // Returning None makes the outer flatMap drop this
                                                                          // cut. That happens when its variable maps to
                                                                          // anything other than exactly one variable, or when
                                                                          // the Gen cannot be mapped.
                                                                          if (newvaris.length!=1 || optgen.isEmpty) None
                                                                          else {
                                                                                  // Each sequent may map to zero or more axioms, and
                                                                                  // all of them are kept for this cut.
                                                                                  val mconstrrews = constrrews flatMap (_.apply_mapping_axiom(mapping,genvars,actvars));
                                                                                  Some(pat flatMap (_.ap_simplehmap(hmap)),newvaris.head,optgen.get,onlysplit.asInstanceOf[Boolean], mconstrrews) 
                                                                               } },
                                          splittingRewrites flatMap 
                                              {
                                                case (pat:List[Expr],cond:Expr,onlysplit:Boolean,optrewrite:Option[Seq]) =>
                                                        // A rewrite with no sequent is always kept, with its
                                                        // pattern and condition mapped.
                                                        if (optrewrite==None) Some(pat flatMap (_.ap_simplehmap(hmap)), cond.ap_simplehmap_fma(hmap),onlysplit, None) else{
                                                        val seq = optrewrite.get;
                                                        val seqs = seq.apply_mapping_axiom(mapping, genvars, actvars);
                                                        // A rewrite with a sequent survives only if the
                                                        // sequent maps to exactly one result. Zero or two
                                                        // results drop the whole entry.
                                                        if (seqs.length!=1) None else
                                                        Some(pat flatMap (_.ap_simplehmap(hmap)), cond.ap_simplehmap_fma(hmap),onlysplit, Some(seqs.head))
                                                        }
                                              }
                                          )
                                      else
                                        (
                                          body.ap_hmap_pexpr(hmap),
                                          constructorcuts flatMap { case (pat:List[Expr],vari:Xov,gen:Gen,onlysplit:Boolean, constrrews:List[Seq]) =>
                                                                          val newvaris = hmap.get(vari).get;
                                                                          val newpats = pat map (_.ap_hmap(hmap));
                                                                          val optgen = gen.ap_mapping_gen(mapping, genvars, actvars);
                                                                          // Unlike the simple path, every ap_hmap result must
                                                                          // have an empty first component. Only then are the
                                                                          // second components flattened into the new pattern.
                                                                          if (newvaris.length!=1 || optgen.isEmpty || !newpats.forall(_._1.isEmpty)) None
                                                                          else {
                                                                                 val mconstrrews = constrrews flatMap (_.apply_mapping_axiom(mapping, genvars, actvars));
                                                                                 Some(newpats flatMap(_._2), newvaris.head,optgen.get,onlysplit, mconstrrews) }
                                                     },
                                          splittingRewrites flatMap {
                                            case (pat:List[Expr],cond:Expr,onlysplit:Boolean,optrewrite:Option[Seq]) =>
                                              val newpats = pat map (_.ap_hmap(hmap))
                                              // Rewrites use the same pattern check as the cuts:
                                              // any non-empty first component drops the entry.
                                              if (!fsts(newpats).forall(_.isEmpty)) None else {
                                                val newpat = newpats flatMap (_._2)
                                                if (optrewrite==None) Some(newpat, cond.ap_hmap_fma(hmap),onlysplit, None)
                                                else {
                                                  val seq = optrewrite.get;
                                                  val seqs = seq.apply_mapping_axiom(mapping, genvars, actvars);
                                                  if (seqs.length!=1) None else
                                                  Some(newpat, cond.ap_hmap_fma(hmap),onlysplit, Some(seqs.head))
                                                }
                                              }
                                          }
                                          )
    // Reached only once the operator check has passed. The cut and rewrite lists may be shorter
    // than in the original.
    Some(FunDef(newop,newparams,newbody,newccuts,newsrews))
  }
}
