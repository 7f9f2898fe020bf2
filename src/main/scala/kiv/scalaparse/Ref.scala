/*
 * Mutable holder like Out, where := replaces the stored param value.
 */
package kiv.scalaparse

abstract class Ref[A](var param:A) {def :=(a:A) = param=a}
