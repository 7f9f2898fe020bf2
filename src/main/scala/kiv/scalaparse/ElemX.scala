/*
 * Declares an abstract element with three ElemX-valued accessors, a, b and c.
 */
package kiv.scalaparse

abstract class ElemX {def a:ElemX;def b:ElemX;def c:ElemX;}
