/*
 * Holds a node border's color and line strength, defaulting to NodeView's constants.
 */
package jkiv.graph

import java.awt.Color

case class Border(color : Color = NodeView.NodeBorderColor, strength : Int = NodeView.NodeBorderStrength)
