/*
 * Defines num as Int, with numlist and numlistlist as nested lists.
 */
package kiv.scalaparse

object typealias{type num=Int;
type numlist=List[num];
type numlistlist=List[numlist];
}
