/*
 * all and ex return true for any predicate without calling it.
 */
package kiv.scalaparse

object quant {def all[B](x:(B=>Boolean)) : Boolean = true; def ex[B](x:(B=>Boolean)):Boolean=true};
