package kiv.config

/**
 * Switches of the SMT translation (kiv.smt.Algorithm). Each is read from the system property
 * kiv.smt.NAME or, failing that, the environment variable KIV_SMT_NAME (NAME in upper case); the
 * values true/yes/1 switch it on. Defaults are given below.
 */
object smt {
  private def flag(name: String, default: Boolean): Boolean = {
    val v = Option(System.getProperty("kiv.smt." + name)).orElse(Option(System.getenv("KIV_SMT_" + name.toUpperCase)))
    v.map(s => Set("true", "yes", "1").contains(s.trim.toLowerCase)).getOrElse(default)
  }
  /** replace equations between functions by pointwise equations (ExtensionalityReplacer) */
  def expandFunctionEquality(): Boolean = flag("expandFunctionEquality", false)
  /** turn non-free datatypes into free ones with an equality predicate */
  def nonfreeToFreeDatatypes(): Boolean = flag("nonfreeToFreeDatatypes", false)
  /** replace the equality predicate of non-free datatypes (EqualityPredicateConverter) */
  def equalityPredicateConversion(): Boolean = flag("equalityPredicateConversion", false)
  /** use NatConverter2 (natural numbers as absolute values of integers) instead of NatConverter */
  def useNewNatConverter(): Boolean = flag("useNewNatConverter", false)
}

/**
 * Environment variables the program reads. toString of a value is the variable's name; get reads it
 * (a system property of the same name takes precedence).
 */
object environment extends Enumeration {
  /** where the Z3 solver is: its program file or the folder holding it */
  val KIV_LIBZ3JAVA_PATH = Value("KIV_LIBZ3JAVA_PATH")
  /** where the CVC4 solver is: its program file or the folder holding it */
  val KIV_LIBCVC4JAVA_PATH = Value("KIV_LIBCVC4JAVA_PATH")

  def get(v: Value): Option[String] =
    Option(System.getProperty(v.toString)).orElse(Option(System.getenv(v.toString))).filter(_.nonEmpty)
}
