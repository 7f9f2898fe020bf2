package jkiv

import org.junit.Assert._
import org.junit.Test

class MondexMainTest {
  /** MondexMain, run as a user runs it: two dialogs of two seconds each, then exit code 0 */
  @Test def showsTwoDialogsAndExits(): Unit = {
    val start = System.currentTimeMillis
    val proc = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "MondexMain").inheritIO().start()
    assertEquals(0, proc.waitFor())
    assertTrue(System.currentTimeMillis - start >= 4000)
  }
}
