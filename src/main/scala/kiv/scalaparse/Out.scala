/*
 * Mutable holder whose := operator overwrites param; MAXCUT returns its result through one.
 */
package kiv.scalaparse

abstract class Out[A](var param:A) {def :=(a:A) = param=a}
