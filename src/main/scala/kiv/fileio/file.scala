package kiv.fileio

import java.io._
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, StandardOpenOption}

import kiv.gui.{BasicIO, DialogFct}
import kiv.signature.Currentsig
import kiv.util.GlobalOptions
import zentelio.util.{Basicfuns, Fileerror}

/** File operations on KIV paths: "?/..." is below the projects directory, "*\/..." below the
  * installation folder (the system property kiv.home, else the working directory), any other
  * relative path below the current project folder. Failures are Fileerrors. */
object file {
  /** the current project folder, as an absolute path ending in "/" */
  var current_directory: String = new File(".").getCanonicalPath + "/"

  def resolveKIVPath(path: String): String = {
    if (path == "?" || path.startsWith("?/"))
      new File(GlobalOptions.kiv_projects_directory, path.drop(1)).getPath
    else if (path.startsWith("*/"))
      new File(System.getProperty("kiv.home", "."), path.drop(2)).getPath
    else if (new File(path).isAbsolute) path
    else current_directory + path
  }

  /** the folder of a Directory */
  def resolveKIVPath(dir: Directory): File = new File(resolveKIVPath(dir.name))

  /** makes a folder the current project folder; a missing folder is a Fileerror */
  def cd(path: String): Unit = {
    val dir = new File(resolveKIVPath(path))
    if (!dir.isDirectory)
      throw Fileerror(List("Directory " + path + " (" + dir.getPath + ") does not exist."))
    current_directory = dir.getCanonicalPath + "/"
  }

  private def kivfile(path: String): File = new File(resolveKIVPath(path))

  private def fileerror(what: String, path: String, e: Throwable): Nothing =
    throw Fileerror(List("Cannot " + what + " " + path + ": " + e.getMessage), e)

  def file_existsp(path: String): Boolean = kivfile(path).isFile

  /** the time of the last change in milliseconds; 0 for a missing file */
  def file_write_date(path: String): Long = kivfile(path).lastModified

  /** the plain names of the files and folders in a folder */
  def list_directory(dir: String): List[String] = {
    val names = kivfile(dir).list()
    if (names == null) throw Fileerror(List("Cannot list the directory " + dir))
    names.toList.sorted
  }

  def read_file_into_string(path: String): String =
    try new String(Files.readAllBytes(kivfile(path).toPath), StandardCharsets.UTF_8)
    catch { case e: IOException => fileerror("read", path, e) }

  private def write_string(content: String, path: String, appendp: Boolean): Unit =
    try {
      val f = kivfile(path)
      if (f.getParentFile != null) f.getParentFile.mkdirs()
      val opts = if (appendp) List(StandardOpenOption.CREATE, StandardOpenOption.APPEND)
                 else List(StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)
      Files.write(f.toPath, content.getBytes(StandardCharsets.UTF_8), opts: _*)
    } catch { case e: IOException => fileerror("write", path, e) }

  /** replaces the contents of the file */
  def overwrite(content: String, path: String): Unit = write_string(content, path, false)

  /** appends to the file */
  def write(content: String, path: String): Unit = write_string(content, path, true)

  def delete_file(path: String): Unit = {
    val f = kivfile(path)
    if (f.exists && !f.delete()) throw Fileerror(List("Cannot delete " + path))
  }

  /** writes an object with Java serialization */
  def save_obj(obj: Any, path: String): Unit =
    try {
      val f = kivfile(path)
      if (f.getParentFile != null) f.getParentFile.mkdirs()
      val out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(f)))
      try out.writeObject(obj) finally out.close()
    } catch { case e: IOException => fileerror("save", path, e) }

  /** reads an object written by save_obj; the signature checks are the callers' */
  def load_obj(optcsig: Option[Currentsig], path: String): Any =
    try {
      val fin = new FileInputStream(kivfile(path))
      try new ObjectInputStream(new BufferedInputStream(fin)).readObject() finally fin.close()
    } catch {
      case e: IOException => fileerror("load", path, e)
      case e: ClassNotFoundException => fileerror("load", path, e)
    }

  /** repeats the action after a failure as long as the user asks for it, else fails */
  private def til_ok(what: String, path: String)(action: => Unit): Unit =
    try action
    catch {
      case e: Fileerror =>
        if (BasicIO.print_confirm("I can't " + what + " " + path + ":\n\n" + e.errorstringlist.mkString("\n") + "\n\nTry again?"))
          til_ok(what, path)(action)
        else Basicfuns.fail
    }

  def write_til_ok(content: String, path: String): Unit = til_ok("write to", path)(write(content, path))

  def overwrite_til_ok(content: String, path: String): Unit = til_ok("write", path)(overwrite(content, path))

  def delete_til_ok(path: String): Unit = til_ok("delete", path)(delete_file(path))

  /** the text of a help file: the file, else for "*\/..." the resource of that name shipped
    * with KIV */
  def read_help(path: String): String =
    if (file_existsp(path)) read_file_into_string(path)
    else {
      val res = if (path.startsWith("*/")) getClass.getResourceAsStream(path.drop(1)) else null
      if (res == null) BasicIO.print_error_fail("There is no help file " + resolveKIVPath(path) + ".")
      try new String(res.readAllBytes(), StandardCharsets.UTF_8) finally res.close()
    }

  /** shows a help file (HTML or text) in a window; waitp: until it is closed */
  def show_help(path: String, waitp: Boolean): Unit = {
    val text = read_help(path)
    // a dialog shows each line of a text apart, so HTML is given as one line, 600 pixels wide
    val shown = if (!path.endsWith(".html")) text
      else "<html><body width='600'>" + text.trim.replaceAll("(?i)</?html>", "").replace('\n', ' ') + "</body></html>"
    if (waitp) BasicIO.print_info("Help", shown) else DialogFct.display("Help", shown)
  }
}
