/*
 * Static annotation holding a list of tags, attached to polylist members.
 */
package kiv.scalaparse
import scala.annotation.StaticAnnotation

class usedfors(uf:List[String]) extends StaticAnnotation
