/*
 * Rebuilds a specification of the same kind over a new list of subspecifications. The single
 * method matches on the concrete case class of the spec it is mixed into, copies that spec's own
 * fields, and hands them with the new subspecs to the constructor function for that kind. How
 * new_sub_specs is read depends on the case: some kinds take the whole list, some split it into
 * head and tail, and some need a fixed minimum length.
 */
package kiv.project

import kiv.automaton.AutomatonConstrs
import kiv.dataasm.{OOSpecConstrs, Renaming}
import kiv.dataasm.reductions.{Reduced, Reductions}
import kiv.dataasm.refinement.Refinement
import kiv.gui.BasicIO
import kiv.prog.InitializationOperation
import kiv.spec._
import kiv.signature.Csignature

import zentelio.printer.ZeroLocation

/**
 * The self-type lets the match test this and read Spec members such as specname directly.
 */
trait SpecsSpec { this: Spec => 
  /**
   * Callers must order new_sub_specs the way the matching case reads it; a list that is too short
   * fails in head or tail.head.
   */
  def replace_subspecs(new_sub_specs: List[Spec]) : Spec = this match {
	  // A basic spec is returned unchanged and new_sub_specs is ignored.
	  case _ : BasicSpec3 => this
	  case BasicdataSpec4(specname,_,datasortdeflist,varcommentlist,sizefctcommentlist,lessprdcommentlist,speccomment,_,_,_,_,_,_,_,_,_,_)
	    => DataspecConstrs.mkbasicdataspec(specname,new_sub_specs,datasortdeflist,varcommentlist,sizefctcommentlist,lessprdcommentlist,speccomment)
	  case GenSpec4(specname,_,_,_,sig,cgenlist,axiomlist,theoremlist,rawdecllist,_,_,labassertions,speccomment,_,_,_,_,_,_,_,_,_) 
        => EnrGenspecConstrs.mkgenspec(specname, new_sub_specs.head, new_sub_specs.tail, sig, cgenlist, axiomlist, theoremlist, rawdecllist, speccomment,labassertions)	    
	  // Parameter specs are kept as they are; only the used-spec list is updated, through
	  // Specs.replace_extint with the new subspecs.
	  case ComplexSpec4(specname,parameterspeclist,_,extintusedspeclist,datasortdeflist,varcommentlist,sizefctcommentlist,lessprdcommentlist,csignature,cgenlist,axiomlist,theoremlist,rawdecllist,_,_,labassertions,speccomment,_,_,_,_,_,_,_,_,_,_)
        => ComplexspecConstr.mkcomplexspec(specname,parameterspeclist, Specs.replace_extint (extintusedspeclist, new_sub_specs), datasortdeflist,
            varcommentlist,sizefctcommentlist,lessprdcommentlist,csignature,cgenlist,axiomlist,theoremlist,rawdecllist, speccomment,labassertions)       	    
	  // The head of new_sub_specs becomes the first subspec and the tail holds the rest, as in the
	  // generic case above.
	  case GendataSpec5(specname,_,_,_,datasortdeflist,varcommentlist,sizefctcommentlist,lessprdcommentlist,speccomment,_,_,_,_,_,_,_,_,_,_)
        => DataspecConstrs.mkgendataspec(specname,new_sub_specs.head,new_sub_specs.tail,datasortdeflist,varcommentlist,sizefctcommentlist,lessprdcommentlist,speccomment)
	  case EnrichedSpec4(specname,_,_,sig,cgenlist,axiomlist,theoremlist,rawdecllist,_,_,labassertions,speccomment,_,_,_,_,_,_,_,_,_)
        => EnrGenspecConstrs.mkenrichedspec(specname, new_sub_specs, sig, cgenlist, axiomlist, theoremlist, rawdecllist,
            speccomment,  labassertions)
	  case RuleSpec5(specname,_,_,ruleopcommentlist,varcommentlist,rulelist,speccomment,_,_,_,_,_,_,_,_,_,_)
        => GenerateRulespec.mkrulespec (specname,new_sub_specs,ruleopcommentlist,varcommentlist,rulelist,speccomment)
	  case ASMSpec4(specname,initproc,_,_,tsig,inputvarlist,statevarlist,initpred,finalpred,asmruleproc,rawdecllist,_,_,labassertions,speccomment,_,_,_,_,_,_,_,_)
        => ASMspecConstr.mkasmspec(specname,initproc,new_sub_specs,tsig,inputvarlist,statevarlist,initpred,finalpred,asmruleproc,rawdecllist,speccomment, labassertions)
	  // The type pattern binds no fields, so specname, csignature, axiomlist, theoremlist and
	  // speccomment below are read as members of this spec.
	  case dataasm: OOSpec =>
        val rawdecllistWA = dataasm.rawdeclswithassertionslist
        // the init procedure comes from the declaration with an initialization operation type
        val initdecl = rawdecllistWA.flatMap(_.opdeclarationlist).find(_.decltype.isInstanceOf[InitializationOperation]).
          get
        // The init procedure is restricted by the condition of its initialization operation. If no
        // declaration has that operation type, the get above throws.
        val initproc = ProcRestricted(initdecl.declprocdecl.proc, initdecl.decltype.
          asInstanceOf[InitializationOperation].condition)
          // Some list arguments are passed as Nil, and the old spec is passed along wrapped in
          // Some.
          OOSpecConstrs.mkdataasmspec(specname, dataasm.name, dataasm.asmtypeparams, new_sub_specs, dataasm.usedsubmachines, csignature, axiomlist, theoremlist,
            Nil, Nil, dataasm.lemmavariantlist, dataasm.contracttheoremlist, dataasm.options, dataasm.threadid, dataasm.state, dataasm.localstate,
            dataasm.ghoststate, initproc, dataasm.dataasmtype, dataasm.crash, rawdecllistWA, Nil, speccomment, Some(dataasm), false)
    case refinement @ DataASMRefinementSpec7(specname,_,_,procmapping,
        abstraction,internalequivalence,crashrestriction,csignature,_,theoremlist,contracttheorems,lemmavariants,
        _,_,_,_,_,_,labassertions,speccomment,_,_,_,_,_,_,_,_) =>
      // This needs at least two subspecs. The second goes in the first position and the first in
      // the next, and the full list is passed as well.
      Refinement.mkdataasmrefinementspec(specname,new_sub_specs.tail.head,new_sub_specs.head,new_sub_specs,
      speccomment,csignature,procmapping,abstraction,internalequivalence,crashrestriction,theoremlist,Nil,lemmavariants,contracttheorems,Some(refinement),labassertions)

    // The signature holds only the variable list; all other components are empty.
    case DataASMReductionSpec6(specname,_,_,varclist,_,inlinecalls,reductions,options,
            _,_,labassertions,_) => Reductions.mkdataasmreductionspec(specname,new_sub_specs,
	        Csignature(Nil,Nil,Nil,varclist,Nil),inlinecalls,reductions,options,labassertions)

    // Only the name of the stored data ASM is reused, and the signature is built from the variable
    // list alone.
    case ReducedDataASMSpec(specname,_,varclist,dataasm,dataasmtype,options,contractrestatements,
      _,labassertions,_) => Reduced.mkreduceddataasmspec(specname,dataasm.name,
      new_sub_specs,Csignature(Nil,Nil,Nil,varclist,Nil),dataasmtype,
       options,contractrestatements,labassertions)

    // The result is rebuilt from the base specs stored in this spec.
    case DataASMRenamingSpec(specname,basespecs,originalASM,_,stateRenaming,asmNameRenaming) =>
      Renaming.mkdataasmrenamingspec(specname,basespecs,originalASM,stateRenaming,asmNameRenaming)

	  case ActualizedSpec5(specname,_,_,_,morphism,speccomment,_,_,_,_,_,_,_,_,_)
	    => CheckRenActspec.mkactualizedspec (specname,new_sub_specs.head,new_sub_specs.tail,morphism,speccomment) 
	  // For example, with 2 parameter specs and 4 new subspecs, pos is 2 and the check 3>=4 fails.
	  // The first two subspecs become the parameters, the third is the parameterized spec, and the
	  // fourth is the actual spec. With only 3 subspecs, the error branch is taken.
	  case InstantiatedSpec5(specname,parameterspeclist,_,_,_,mapping,speccomment,_,_,_,_,_,_,_,_,_,_,_,_,_,_,_,_)
	    => {val pos = parameterspeclist.length
	    // new_sub_specs holds the parameter specs, then the parameterized spec, then the actual specs
	  	if( pos+1>=new_sub_specs.length ) BasicIO.print_error_anyfail("replace-subspecs called with too few subspecs for instantiatedspec")
	      else {val rnew_sub_specs = new_sub_specs.drop(pos)
	      // The drop(pos) list starts at the parameterized spec, so its tail holds the actual
	      // specs.
	      InstspecConstr.mkinstantiatedspec(specname,new_sub_specs.take(pos),rnew_sub_specs.head,rnew_sub_specs.tail,mapping,speccomment)}  }
	  // Only the head of new_sub_specs is used.
	  case RenamedSpec5(specname,_,_,morphism,speccomment,_,_,_,_,_,_,_,_,_)
	    => CheckRenActspec.mkrenamedspec (specname, new_sub_specs.head, morphism, speccomment)

    case AutomatonSpec9(specname,asmname,_,_,csignature,cgenlist,axiomlist,theoremlist,options,
	        globalstatevars,localstatevars,internalvars,ownthreadvar,extlabels,specialpredicateactions,initpred,
	        labopdecllistWA,_,optrely,speccomment,_,pcSpec,_,_,_,actionSpec,_,_,_,_,_,_,_,_,_,_,_,_,_,_) => {
      // Each labeled operation declaration maps to None, so the location list matches the
      // declarations one for one but holds no locations.
      val labopdecllocs = labopdecllistWA.flatMap(ldw => ldw.labopdecllist.map(ld => None))
      // Label invariants get the same kind of list: one None per invariant.
      val labinvlocs = labopdecllistWA.flatMap(ldw => ldw.labinvariants.map(dpc => None))
	    // The action and pc specs each contribute their first sort definition and their variable
	    // comments.
	    AutomatonConstrs.mkautomatonspec(specname,asmname,new_sub_specs,csignature,cgenlist,axiomlist,theoremlist,options,globalstatevars,
          localstatevars,internalvars,ownthreadvar,specialpredicateactions,(actionSpec.datasortdeflist.head,actionSpec.varcommentlist),
          (extlabels,pcSpec.datasortdeflist.head,pcSpec.varcommentlist),initpred,labopdecllistWA,labopdecllocs, labinvlocs, optrely,
          speccomment)}

    // The head of new_sub_specs is the spec the proofs are built on.
    case AutomatonProofs2(specname,_,theoremlist,labdpcfmalist,
    _,_) => {
      AutomatonConstrs.mkautomatonproofs(specname,new_sub_specs.head,theoremlist,labdpcfmalist)
    }

    case AutomatonRefinement2(specname,_,_,_,_,comment,csig,cgens,axioms,theorems,abs,labs,actmap,
      _,_,_,_,_,_,_,_,_,_,_,_,_) => {
      // The first two subspecs are cast to AutomatonProofs2 and throw if they are of another kind.
      // Abstraction entries are paired with ZeroLocation, and label and action-mapping entries
      // with None.
      AutomatonConstrs.mkautomatonrefinement(specname,
        new_sub_specs.head.asInstanceOf[AutomatonProofs2],
        new_sub_specs.tail.head.asInstanceOf[AutomatonProofs2],
        new_sub_specs, comment,
        csig, cgens, axioms,
        theorems, abs.map(e => (e, ZeroLocation)),
        labs.map(x => (x, None)), actmap.map(x => (x, None)),
          None)
    }

	}

}
