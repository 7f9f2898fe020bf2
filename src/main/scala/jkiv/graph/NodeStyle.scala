/*
 * Bundles a node's size, color, shape and border; only height has a default.
 */
package jkiv.graph

import java.awt.Color

case class NodeStyle(height : Int = NodeView.NodeHeight, width : Int, color : Color, shape : String, border : Border)
