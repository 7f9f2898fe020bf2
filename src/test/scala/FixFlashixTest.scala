import java.io.File
import java.nio.file.Files

import kiv.kivstate.GuiSession
import org.junit.Assert._
import org.junit.Test

class FixFlashixTest {
  /** FixFlashix as a user runs it, with two of its projects present (copies of the test project,
    * specs not installed, a unit folder locked): both fixed, the others reported missing, exit 0 */
  @Test def fixesPresentProjectsAndReportsMissingOnes(): Unit = {
    val projects = Files.createTempDirectory("kivprojects").toFile
    List("common", "ubi").foreach(p => GuiSession.copy_project(new File(projects, "codegen-flashix/" + p)))
    val lock = new File(projects, "codegen-flashix/ubi/specs/list/lock")
    lock.createNewFile()
    val proc = new ProcessBuilder("java", "-Dkiv.projects=" + projects, "-cp", System.getProperty("java.class.path"), "FixFlashix")
      .redirectErrorStream(true).start()
    val out = new String(proc.getInputStream.readAllBytes(), "UTF-8")
    assertEquals(out, 0, proc.waitFor())
    assertTrue(out, out.contains("Missing project ?/codegen-flashix/mtd\n"))
    assertTrue(out, out.contains("Fixed ?/codegen-flashix/ubi: installed spec list, spec list-append\n"))
    assertTrue(out, out.contains("Finished successfullly\n"))
    assertTrue(new File(projects, "codegen-flashix/common/specs/list-append/unit").isFile)
    assertFalse(lock.exists)
  }
}
