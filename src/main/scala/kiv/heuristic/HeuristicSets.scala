/*
 * Defines fixed, ordered lists of heuristic names for propositional (PL), dynamic-logic (DL),
 * temporal-logic (TL), rely-guarantee (RG) and counterexample goals, and registers selected lists
 * under display names in all_heuristic_sets. heuristic_set_name maps a list back to its display
 * name by exact list equality, and make_heuristic_sets uses it to label each list. The menu values
 * then wrap every labelled list in a five-argument function that ignores its arguments and returns
 * that list. All members are object vals initialised top to bottom, so each list must be declared
 * above any val that uses it, or that val would capture null.
 */
package kiv.heuristic

import kiv.proof._
import kiv.kivstate.Systeminfo
import kiv.util.GlobalOptions


object HeuristicSets {

  /**
   * Counterexample set; it appears in all_heuristic_sets as "Cntex Heuristics" but in none of the
   * menus, so heuristic_set_name can name it while no menu offers it.
   */
  val cntex_heuristics = List("cntex batch mode", "strong simplifier", "Quantifier closing", "axiom cut", 
		  "rewrite", "pl case distinction", "give value", "constructor cut")
  
  /**
   * Not registered in all_heuristic_sets, so heuristic_set_name on exactly this list gives "Own
   * selection".
   */
  val basicrules_heuristics = List("axiom", "prop simplification", "discard quantifier", "Quantifier closing", 
      "subst equation",  "smart basic case distinction", "Quantifier", "prop split", "batch mode", "structural induction")

  /**
   * Like the other lists, this keeps the written order, and that order counts when
   * heuristic_set_name compares lists, which happens only for the registered ones.
   */
  val plgoals_heuristics = List("simplifier", "elimination", "var elimination","use patterns", "forward", 
      "Quantifier closing", "Quantifier", 
	  "cut", "expand tuples", "constructor cut", "weak cut", "nonsplitting cut", "split rewrite", "split constructors", 
	  "PLUnfold", "if-then-else split", "pl case distinction", "structural induction", 
	  "apply ind once", "apply ind", "apply ind closing", "induction", "batch mode", "symbolic execution", "annotation")
	  
  /**
   * DL set that also carries most PL heuristics, so it can work on goals of either kind; it is not
   * registered in all_heuristic_sets.
   */
  val dlgoals_heuristics = List("symbolic execution", 
      "conditional right split", "conditional left split", "conditional",
      "split", "contract and execute", "use patterns", "induction", "weak unfold", 
      "unfold", "strong unfold", 
      "apply program lemma",  
      "calls nonrecursive", "calls nonrec nowhile", "calls concrete", "calls flat", "bounded calls", "omega", 
      "loop exit", "unwind", "execute loop", "exec loop", "simplifier", "cntex batch mode", "Quantifier closing", "axiom cut", 
	  "rewrite", "expand tuples", "constructor cut", "forward", 
	  "elimination", "var elimination", "if-then-else split", "dl case distinction", "pl case distinction", 
	  "cut", "weak cut", "nonsplitting cut", "split rewrite", "split constructors","PLUnfold",
	  "Quantifier", "apply ind once", "apply ind", "apply ind closing", 
	  "structural induction",  "batch mode", "proof lemma", "annotation")

  /**
   * TL and RG heuristics used only to build dltlgoals_heuristics below.
   */
  val tlgoals_heuristics = List("tl call", "apply VD induction", "tl atomic call", "tl nosplit",
    "tl split", "tl unwind", "tl step nosplit", "tl step split", "tl step", "tl switch", "tl weaken", 
    "tl prefix cut", "tl extract vars", "calls nonrec nowhile", "rg weakening", "rg case distinction")

  /**
   * Plain concatenation with DL entries first; "calls nonrec nowhile" is in both parts, so the
   * result holds it twice.
   */
  val dltlgoals_heuristics = dlgoals_heuristics ::: tlgoals_heuristics

  /**
   * The simple, medium and complex DL sets shrink in that order: the simple one adds induction,
   * unfolding and batch mode, the medium one keeps case distinction and loop handling, and the
   * complex one drops loops and case splits.
   */
  val heuristics_for_simple_dl_goals = List("annotation", "symbolic execution", "conditional right split", 
      "conditional left split", "contract and execute", "split", 
      "simplifier", "elimination", "use patterns", "apply program lemma", 
      "expand tuples", "weak unfold", "Quantifier closing", "loop exit", "execute loop", "unwind", "weak cut", "nonsplitting cut", 
      "dl case distinction", "unfold", "induction", "apply ind once", "batch mode")

  val heuristics_for_medium_dl_goals = List("annotation", "symbolic execution", "conditional right split", 
        "conditional left split", "contract and execute", 
        "split", "simplifier",
        "elimination", "use patterns", "apply program lemma", "expand tuples", "weak unfold", "Quantifier closing", 
        "dl case distinction", "unwind", "loop exit", "execute loop")

  val heuristics_for_complex_dl_goals = List("annotation", "symbolic execution", "contract and execute", 
        "use patterns", 
        "split", "simplifier",
        "elimination", "expand tuples", "conditional",
        "apply program lemma", "Quantifier closing")
  
  /**
   * The four PL sets from very simple to complex give fewer case splits as they go; the very
   * simple one alone adds "Quantifier", and the simple one adds structural induction.
   */
  val heuristics_for_verysimple_pl_goals = List("simplifier", "elimination", "nonsplitting cut", "use patterns", "Quantifier closing",  
      "expand tuples", "cut", "if-then-else split", "Quantifier", "pl case distinction")
  
  val heuristics_for_simple_pl_goals = List("simplifier", "elimination", "expand tuples", "nonsplitting cut",  
      "use patterns", "Quantifier closing", "structural induction", "cut", "if-then-else split", "pl case distinction")
  
  /**
   * GlobalOptions.expert is read once, when the object is first initialised, so changing it later
   * doesn't change this list. Non-expert gives "weak cut"; expert gives "split rewrite" and "split
   * constructors" in its place.
   */
  val heuristics_for_medium_pl_goals = if (!GlobalOptions.expert) 
    						List("simplifier", "elimination", "expand tuples", "nonsplitting cut",
    							 "use patterns", "Quantifier closing", "weak cut", "if-then-else split")
    					   else 
    						List("simplifier", "elimination", "expand tuples", "nonsplitting cut",
    							 "use patterns", "Quantifier closing", "split rewrite", "split constructors", "if-then-else split")
    						
  /**
   * Smallest PL set, with no cuts or case splits; heuristic_set_name gives "PL Heuristics" for it.
   */
  val heuristics_for_complex_pl_goals = List("simplifier", "elimination", "expand tuples", "use patterns", "Quantifier closing")
  
  /**
   * Only TL set here with "tl symbolic exec"; the variants below build on "tl extract vars" and
   * "tl nosplit" instead.
   */
  val heuristics_for_tl_goals = List("tl extract vars", "tl symbolic exec", "simplifier","elimination","expand tuples", "use patterns", 
      "Quantifier closing","tl prefix cut")
  
  val heuristics_for_tl_goals_with_cs = List("tl extract vars", "tl nosplit","simplifier","elimination",
      "use patterns", "Quantifier closing", "expand tuples", 
      "tl atomic call", "rg weakening", "rg case distinction", "apply program lemma","calls nonrecursive","tl split","tl prefix cut")
  
  val heuristics_for_tl_exec_goals = List("tl extract vars", "tl nosplit", "simplifier","elimination",
      "use patterns", "Quantifier closing", "expand tuples", "tl atomic call", "rg weakening", 
      "rg case distinction", "apply program lemma","calls nonrecursive","tl prefix cut", "tl step nosplit")
  
  val heuristics_for_tl_exec_goals_with_cs = List("tl extract vars", "tl nosplit","simplifier",
      "elimination", "use patterns", "Quantifier closing", "expand tuples", 
      "tl atomic call", "rg weakening", "rg case distinction",
      "apply program lemma","calls nonrecursive","tl split","tl prefix cut", "tl step nosplit", "tl step split")
  
  /**
   * Breadth-first execution set; it alone adds "apply VD induction", "proof lemma", "tl switch"
   * and "tl exec-unwind" among the TL and RG sets.
   */
  val heuristics_for_tl_execbfs_goals = List("tl extract vars", "tl nosplit","simplifier",
      "elimination", "use patterns", "Quantifier closing", "expand tuples", "apply VD induction", "proof lemma",
      "tl atomic call", "rg weakening", "rg case distinction", 
      "apply program lemma","calls nonrecursive","dl case distinction","tl switch","tl split","tl prefix cut", 
      "tl step nosplit", "tl step split", "tl exec-unwind")
  
  /**
   * The three RG sets grow in turn: the second adds splitting, loop and case-distinction steps,
   * and the third adds "rg weakening" to the second.
   */
  val heuristics_for_rg_goals = List("tl extract vars", "tl nosplit",
      "symbolic execution", "contract and execute",
      "use patterns", "split", "simplifier",
      "elimination", "annotation", "conditional", "Quantifier closing",  
      "expand tuples", "tl atomic call", "rg case distinction",          
      "apply program lemma",  "calls nonrec nowhile",  "tl prefix cut", "tl step nosplit")

  val heuristics_for_rg_goals_with_cs = List("tl extract vars", "tl nosplit",
      "symbolic execution", "contract and execute",
      "use patterns", "split", "simplifier",
      "elimination", "annotation", "conditional", "Quantifier closing",  
      "expand tuples", "tl atomic call", "rg case distinction",
      "apply program lemma",  "calls nonrec nowhile", "tl split","tl prefix cut", 
      "conditional right split", "conditional left split", 
      "tl step nosplit", "tl step split", "dl case distinction", "unwind", "loop exit", "execute loop")
      
  val heuristics_for_rg_goals_with_cs_weakening = List("tl extract vars", "tl nosplit",
      "symbolic execution", "contract and execute",
      "use patterns", "split", "simplifier",
      "elimination", "annotation", "conditional", "Quantifier closing",  
      "expand tuples", "tl atomic call", "rg weakening", "rg case distinction",           
      "apply program lemma",  "calls nonrec nowhile", "tl split","tl prefix cut", 
      "conditional right split", "conditional left split", 
      "tl step nosplit", "tl step split", "dl case distinction", "unwind", "loop exit", "execute loop")  
      
  /**
   * Registry of display names for known sets, searched from the front by heuristic_set_name.
   * Because find returns the first match, the repeated medium-PL entry never changes the result,
   * and two registered lists with equal contents would both get the earlier name.
   */
  val all_heuristic_sets = 
    List(("PL Heuristics + Case Split + Quantifier", heuristics_for_verysimple_pl_goals),      
        ("PL Heuristics + Struct. Ind.", heuristics_for_simple_pl_goals),
        ("PL Heuristics + Case Splitting", heuristics_for_medium_pl_goals),
        ("PL Heuristics + Case Splitting", heuristics_for_medium_pl_goals),
        ("PL Heuristics",heuristics_for_complex_pl_goals),
        ("Cntex Heuristics", cntex_heuristics),
        ("DL Heuristics + Induction", heuristics_for_simple_dl_goals),
        ("DL Heuristics + Case Splitting", heuristics_for_medium_dl_goals),        
        ("DL Heuristics", heuristics_for_complex_dl_goals),
        ("TL Heuristics", heuristics_for_tl_goals),
        ("TL Heuristics + Case Splitting", heuristics_for_tl_goals_with_cs),
        ("TL Heuristics + Exec", heuristics_for_tl_exec_goals),
        ("TL Heuristics + Exec + CS", heuristics_for_tl_exec_goals_with_cs),
        ("TL Heuristics + Breadth First Exec", heuristics_for_tl_execbfs_goals),
        ("RG Heuristics", heuristics_for_rg_goals),
        ("RG Heuristics + Case Splitting", heuristics_for_rg_goals_with_cs),
        ("RG Heuristics + CS + Weakening", heuristics_for_rg_goals_with_cs_weakening))

  /**
   * Returns the display name of a registered set, "No heuristics" for an empty list and "Own
   * selection" for anything else.
   */
  def heuristic_set_name(heus : List[String]) =
  {
    // List equality is element-wise and order-sensitive: heuristics_for_complex_pl_goals gives "PL
    // Heuristics", but the same five names in another order, or with one name misspelt, gives "Own
    // selection".
    val optheus = all_heuristic_sets.find(x => x._2 == heus)
    // The empty-list test runs only after the lookup, so an empty list registered in
    // all_heuristic_sets would take that entry's name; none is registered, so Nil gives "No
    // heuristics".
    if (optheus.nonEmpty) optheus.get._1 else if (heus.isEmpty) "No heuristics" else "Own selection"
  }
  
  /**
   * Keeps the input order and pairs each list with its name; a list that is not registered is
   * still kept, labelled "Own selection" or "No heuristics".
   */
  def make_heuristic_sets(heu_sets : List[List[String]]) = heu_sets.map(heus => (heuristic_set_name(heus), heus))  
  
  // menu entries: each generator ignores its arguments and returns the fixed heuristic set
  val pl_heuristic_menu : List[(String, (Seq, Goalinfo, Systeminfo, List[Goalinfo], Tree) => List[String])] = make_heuristic_sets( 
      List(heuristics_for_verysimple_pl_goals,
           heuristics_for_simple_pl_goals, 
           heuristics_for_medium_pl_goals,
           heuristics_for_complex_pl_goals)) map (p => (p._1, (s : Seq, g : Goalinfo, si : Systeminfo, gh : List[Goalinfo], t : Tree) => p._2))
  
  /**
   * Seven entries: the three DL sets followed by the four PL sets, each paired with a function
   * that returns its list whatever the goal, goal info, system info, goal history or tree.
   */
  val dl_heuristic_menu : List[(String, (Seq, Goalinfo, Systeminfo, List[Goalinfo], Tree) => List[String])] = make_heuristic_sets( 
      List(heuristics_for_simple_dl_goals,
           heuristics_for_medium_dl_goals,
           heuristics_for_complex_dl_goals,
           heuristics_for_verysimple_pl_goals,
           heuristics_for_simple_pl_goals, 
           heuristics_for_medium_pl_goals,
           heuristics_for_complex_pl_goals)) map (p => (p._1, (s : Seq, g : Goalinfo, si : Systeminfo, gh : List[Goalinfo], t : Tree) => p._2))
           
  /**
   * Twelve entries: five TL sets, three RG sets, then the four PL sets; no DL set is offered here.
   */
  val tl_heuristic_menu : List[(String, (Seq, Goalinfo, Systeminfo, List[Goalinfo], Tree) => List[String])] = make_heuristic_sets(
	  List(heuristics_for_tl_goals,
	       heuristics_for_tl_goals_with_cs,
		   heuristics_for_tl_exec_goals,
		   heuristics_for_tl_exec_goals_with_cs,
		   heuristics_for_tl_execbfs_goals,
		   heuristics_for_rg_goals,
		   heuristics_for_rg_goals_with_cs,
           heuristics_for_rg_goals_with_cs_weakening,	
		   heuristics_for_verysimple_pl_goals,
           heuristics_for_simple_pl_goals, 
           heuristics_for_medium_pl_goals,
           heuristics_for_complex_pl_goals)) map (p => (p._1, (s : Seq, g : Goalinfo, si : Systeminfo, gh : List[Goalinfo], t : Tree) => p._2))
           	
  /**
   * Fifteen entries: TL, then RG, DL and PL sets in that order, the union of the other menus; the
   * counterexample set is left out.
   */
  val complete_heuristic_menu : List[(String, (Seq, Goalinfo, Systeminfo, List[Goalinfo], Tree) => List[String])] = make_heuristic_sets(
	  List(heuristics_for_tl_goals,
	       heuristics_for_tl_goals_with_cs,
		   heuristics_for_tl_exec_goals,
		   heuristics_for_tl_exec_goals_with_cs,
		   heuristics_for_tl_execbfs_goals,
		   heuristics_for_rg_goals,
		   heuristics_for_rg_goals_with_cs,
           heuristics_for_rg_goals_with_cs_weakening,	
		   heuristics_for_simple_dl_goals,
           heuristics_for_medium_dl_goals,
           heuristics_for_complex_dl_goals,
		   heuristics_for_verysimple_pl_goals,
           heuristics_for_simple_pl_goals, 
           heuristics_for_medium_pl_goals,
           heuristics_for_complex_pl_goals)) map (p => (p._1, (s : Seq, g : Goalinfo, si : Systeminfo, gh : List[Goalinfo], t : Tree) => p._2))         	           

}
