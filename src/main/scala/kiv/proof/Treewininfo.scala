/*
 * Holds one tree window's state: its tree, proof info, name and version.
 */
package kiv.proof

import kiv.util.KivType

case class Treewininfo(treewinid : Int, treewinkeepp : Boolean,
		       treewintree : Tree, treewininfo : Proofinfo, treewinname : String,
		       treewinversionp : Boolean, treewinversion : String) extends KivType
