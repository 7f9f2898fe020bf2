/*
 * Reads a specification source file, parses it with scalameta and pulls out its axiom lists. main
 * sets the projects directory and working directory, then wraps the file text in a virtual input
 * for parse_file. parse_file collects the imports and the class named specification into a map,
 * then searches that class for single-argument List calls.
 */
package kiv.scalaparse

import kiv.fileio.file
import kiv.util.GlobalOptions

import scala.meta._
import scala.meta.contrib.TreeOps._

object qstringTest {
    def main(args: Array[String]): Unit = {
        val kivhome = "C:\\Users\\someuser\\Documents\\KIV\\projects"
        GlobalOptions.set_kiv_projects_directory(kivhome)
        file.cd("?/lib/basic")

        val filename = "?/scalalib/basic/src/main/scala/list/specification.scala"
        val text = file.read_file_into_string(filename)
        // we provide a file name for the benefit of error messages
        val input = Input.VirtualFile(filename, text)

        parse_file(input)

        val z = 1
    }
    /**
     * Each collect result goes through toMap, so when several subtrees match under the same key,
     * only the last one found is kept.
     */
    def parse_file(str: Input.VirtualFile) = {
        val tree = str.parse[Source].get

        /**Finding Classes */
        val classes = collect(tree) {
            case Importee.Name(name) =>
                println("imports: " + name)
                "importees: " -> name
            case Defn.Class.After_4_6_0(mods, Type.Name("specification"), tparams, ctor, template) =>
                if ((template: Any) == Nil) sys.error("No class specification found.")
                "test_" -> template
        }.toMap
        // Throws NoSuchElementException when no class named specification matched.
        val specClass = classes("test_")

        val extracted = collect(specClass) {
            // Only List calls with exactly one argument and no using clause match; every other
            // subtree lands under "other".
            case Term.Apply.After_4_6_0(Term.Name("List"), Term.ArgClause.Initial(List(stat), None)) => println("STAT: " + stat); "axioms" -> stat
            case other => println("unknown: " + other); "other" -> other
        }.toMap

        // Throws if no matching List call was found.
        val specExtr = extracted("axioms")
        println("extracted AXIOMS: " + specExtr.structure)
        collect(extracted("axioms")) {
            case Term.Select.Initial(Term.Name("Axiom"), stats) => "stat" -> stats
        }

        val zzzzzzzzzzzz = 0


        tree
    }
}
