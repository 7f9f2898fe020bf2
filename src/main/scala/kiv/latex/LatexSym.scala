package kiv.latex

/** LaTeX text of names and symbols. */
object LatexSym {
  /** a name with the characters that LaTeX treats specially escaped */
  def latex(name: String): String =
    name.flatMap {
      case c @ ('_' | '&' | '%' | '$' | '#' | '{' | '}') => "\\" + c
      case '\\' => "\\textbackslash{}"
      case '^' => "\\^{}"
      case '~' => "\\~{}"
      case c => c.toString
    }
}
