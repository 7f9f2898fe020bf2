package kiv.heuristic

import kiv.kivstate.Devinfo
import kiv.proof.Seq
import kiv.proof.Goalinfo


/* --- Definition of a heuristic --- */

/** <p>A heuristic which can automate a certain rule.
 * It consists of a heuristic-init-function and the
 * heuristic function itself.</p>
 * 
 * <p>The heuristic-init function is called if the
 * user switches to another proof node and should
 * initialize the heuristicinfo slot in the developments
 * metainfo-slot. This slot can later be used by the
 * heuristic function to store intermediate information.</p>
 * 
 * <p>The heuristic function itself is called if the 
 * heuristic is called to compute possible rule applications.
 * It gets the development database and the sequent of the current rule
 * and must return a new development database, where the intermediate
 * field is set to a list of ways to apply the rule. Each way consists
 * of a pair of 2 lists of expressions. The fist list contains the
 * antecedent parts by which the sequent should be extended before the
 * rule is applied, and the second list contains the succedent parts.</p>
 * 
 * @param heuristicname the heuristic's name
 * @param heuristicinitfun the heuristic-init function to initialize or update the metainfo slot
 * @param heuristicfun the heuristic function itself which computes rule applications and
 *                     returns them via the metainfo slot
 */
case class Heuristic(heuristicname : String,      // how is the Heuristic called
                     heuristicinitfun : Devinfo => Devinfo,      // the init fun to init/update the devinfo if we select another proof node
                     heuristicfun : (Seq,Goalinfo,Devinfo) => Devinfo)  // the real function.
