/*
 * Defines the program's error hierarchy: an abstract RuntimeException base that renders its type
 * name, message list, filtered stack trace and cause chain, plus case classes for type, parser,
 * signature, IO, cancel, file and user errors. Several singletons (Stoperror, Exiterror, Failure,
 * SimpOverflow) carry no stack trace. Messages live in errorstringlist, which each subclass
 * overrides. Source positions come from SourceLocation.locations, and each position is printed
 * one-based.
 */
package zentelio.util

import zentelio.printer.{Location, SourceLocation}

abstract class KIVError(cause: Throwable = null)
  extends RuntimeException(cause) with SourceLocation {
  /**
   * Takes the case-class name, so an instance must be a Product; the non-case singletons below
   * override this and never reach the cast.
   */
  def typeOfError: String = this.asInstanceOf[Product].productPrefix
  val errorstringlist: List[String] = Nil

  /**
   * The List's own toString is used here, so messages appear as "List(a, b)" rather than joined
   * with newlines.
   */
  override def toString: String = {
    val stacktracestring = stackTraceToString(getStackTrace)
    val causeString = causeToString(cause)
    typeOfError + ": " + errorstringlist + "\nStacktrace:\n" + stacktracestring + causeString
  }

  /**
   * Recurses down getCause until it reaches null, appending each cause's text and filtered trace
   * in order, outermost first.
   */
  private def causeToString(cause: Throwable): String = {
    if (cause == null)
      ""
    else {
      val stacktracestring = stackTraceToString(cause.getStackTrace)
      "\ncaused by:\n\n" + cause.toString + "\nStacktrace:\n" + stacktracestring +
        causeToString(cause.getCause)
    }
  }

  private def stackTraceToString(stackTrace: Array[StackTraceElement]): String = {
    val ignoreOrgPackages = true
    var stacktracestring = ""
    for (ste <- stackTrace) {
      // Frames whose class name begins with "org." are dropped. Each kept frame becomes "  method
      // (File.scala:42)" on its own line.
      if (!(ignoreOrgPackages && ste.getClassName.startsWith("org."))) {
        val steString = ste.getMethodName + " (" + ste.getFileName + ":" + ste.getLineNumber + ")"
        stacktracestring += "  " + steString + "\n"
      }
    }
    stacktracestring
  }
}

case class Typeerror(errors: List[(String, Option[Location])], val errorLine: String = "", cause: Throwable = null)
    extends KIVError(cause) {
  override val errorstringlist: List[String] = errors.map(
    x => x._1 + (if (x._2.isEmpty) "" else " at line " + (x._2.get.line+1) + ", column " + (x._2.get.column+1)))
  /**
   * flatMap drops the None entries, so only messages with a position contribute locations.
   */
  override def locations = errors.flatMap({ case (msg, loc) => loc })
  /**
   * errorLine is always prepended, so with the default "" the output starts with an empty line
   * after the colon.
   */
  override def toString: String = typeOfError + ": " + (errorLine :: errorstringlist).mkString("\n")
}

object Typeerror {
  def apply(error: String) : Typeerror = Typeerror(List((error, None)))
  /**
   * Every message in the list shares the same single location.
   */
  def apply(errors: List[String], loc: Location) : Typeerror = Typeerror(errors.map((_, Some(loc))))
  def apply(error: String, loc: Location) : Typeerror = Typeerror(List((error, Some(loc))))
  def apply(error: String, loc: Option[Location]) : Typeerror = Typeerror(List((error, loc)))
  def apply(errors: List[String], loc: Option[Location]) : Typeerror = Typeerror(errors.map((_, loc)))
  def apply(errors: List[String]) : Typeerror = Typeerror(errors.map((_, None)))
}

case class Parsererror(override val errorstringlist: List[String], val loc: Option[Location] = None, val errorLine : String = "", cause: Throwable = null)
    extends KIVError(cause) {
  override def locations = loc.toList
  def this(error : String, loc: Location) = this(List(error), Some(loc))
  /**
   * errorLine takes priority over the location. The location appears in the header only when
   * errorLine is empty and loc is defined.
   */
  override def toString : String =
    if (errorLine != "") typeOfError +": "+(errorLine::errorstringlist).mkString("\n")
    else if (loc.isEmpty) typeOfError+": "+errorstringlist.mkString("\n")
    else typeOfError+" at line "+(loc.get.line+1)+", column "+(loc.get.column+1)+": "+errorstringlist.mkString("\n")
}

object Parsererror {
  def apply(error: String) : Parsererror = Parsererror(List(error))
  def apply(error: String, e: Exception) : Parsererror = Parsererror(List(error), cause = e)
  def apply(errors: List[String], loc: Location) : Parsererror = Parsererror(errors, Some(loc))
  def apply(error: String, loc: Location) : Parsererror = Parsererror(List(error), Some(loc))
  def apply(error: String, loc: Option[Location]) : Parsererror = Parsererror(List(error), loc)
}

case class Signatureerror(override val errorstringlist: List[String], val loc: Option[Location] = None, val errorLine : String = "", cause: Throwable = null)
    extends KIVError(cause) {
  override def locations = loc.toList
  override def toString : String =
    if (errorLine != "") typeOfError+": "+(errorLine::errorstringlist).mkString("\n")
    else if (loc.isEmpty) typeOfError+": "+errorstringlist.mkString("\n")
    else typeOfError+" at line "+(loc.get.line+1)+", column "+(loc.get.column+1)+": "+errorstringlist.mkString("\n")
}

case class Ioerror(override val errorstringlist: List[String], cause: Throwable = null)
    extends KIVError(cause)

case class Cancelerror(override val errorstringlist: List[String], cause: Throwable = null)
    extends KIVError(cause)

case class Fileerror(override val errorstringlist: List[String], cause: Throwable = null)
    extends KIVError(cause)

/**
 * The default is a single empty message, not Nil.
 */
case class Usererror(override val errorstringlist: List[String] = List(""), cause: Throwable = null)
    extends KIVError(cause)

object Usererror {
  def apply(s: String): Usererror = Usererror(List(s))
  def apply(s: String, e: Exception): Usererror = Usererror(List(s), e)
  /**
   * Two strings become two separate messages, not one joined string.
   */
  def apply(s1: String, s2: String): Usererror = Usererror(List(s1, s2))
}

/**
 * The trace is returned empty, so toString prints an empty Stacktrace section, and typeOfError is
 * fixed because an object is not a Product.
 */
object Stoperror extends KIVError {
  override def typeOfError = "Stoperror"
  // no stack trace for this control-flow error
  override def getStackTrace: Array[StackTraceElement] = new Array[StackTraceElement](0)
}

/**
 * With no fields, it prints as "Brancherror: List()" followed by its trace.
 */
case class Brancherror() extends KIVError

object Exiterror extends KIVError {
  override def typeOfError = "Exiterror"
  // no stack trace for this control-flow error
  override def getStackTrace: Array[StackTraceElement] = new Array[StackTraceElement](0)
}

/**
 * toString is reduced to the bare name, skipping the base class's messages and trace output
 * entirely.
 */
object Failure extends KIVError {
  override def toString : String = "Failure"
  override def typeOfError : String = "Failure"
  // no stack trace for this control-flow error
  override def getStackTrace: Array[StackTraceElement] = new Array[StackTraceElement](0)
}

/**
 * Like Failure, a singleton signal whose text is only its own name.
 */
object SimpOverflow extends KIVError {
  override def toString : String = "SimpOverflow"
  override def typeOfError : String = "SimpOverflow"
  // no stack trace for this control-flow error
  override def getStackTrace: Array[StackTraceElement] = new Array[StackTraceElement](0)
}
