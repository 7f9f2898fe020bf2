package kiv.kivstate

import java.io.File
import javax.swing.JButton

import jkiv.communication.GUICommunication
import kiv.fileio.file
import kiv.kivstate.GuiSession._
import kiv.lemmabase.Lemmabase
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, FixMethodOrder, Test}
import org.junit.runners.MethodSorters

/** A proof as a user does it in the unit window of list-append (given one more theorem, a box
  * formula): begun from the summary, a rule applied, saved, the project opened again; and the
  * stop button. */
object ProofTest {
  val startdir: String = file.current_directory
  var project: File = null
  def unitdir = new File(project, "specs/list-append")
  var loop: Thread = null

  @BeforeClass def start(): Unit = {
    project = newProject()
    edit(specfile(project, "list-append"))(_.replace("end specification", "    split-box : [l1 := l] (l1 = l);\nend specification"))
    loop = startKIV()
    selectProject()
    openListAppend()
  }

  @AfterClass def stop(): Unit = stopKIV(loop, startdir)
}

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class ProofTest {
  import ProofTest._

  @Test def a_beginProofShowsTheGoalAndItsRules(): Unit = {
    assertTrue(lemmas.toString, lemmas.contains("split-box  (unproved)"))
    selectLemma("split-box")
    click("Proof", "Begin Proof")
    waitFor(strategyShown && rules.nonEmpty)
    assertEquals("Proof of split-box", win.proofpanel.title.getText)
    assertTrue(win.proofpanel.goaltext.getText, win.proofpanel.goaltext.getText.matches(" *\\|- \\[l1 := l\\] \\(l1 = l\\)"))
    assertEquals(List("1: " + win.proofpanel.goaltext.getText), goals)
    assertTrue(rules.toString, rules.contains("split right") && !rules.contains("split left"))
  }

  @Test def b_applyingARuleShowsTheNewGoals(): Unit = {
    val before = goals
    onEDT(win.proofpanel.rulelist.setSelectedValue("split right", false))
    onEDT(win.proofpanel.applybutton.doClick())
    waitFor(goals != before)
    // [l1 := l] (l1 = l) splits into the run to a new l0 and the exit by an exception
    assertEquals(2, goals.length)
    assertTrue(goals(0), goals(0).matches("1: +\\|- .*l1 := l.*\\(l1 = l0\\) -> l0 = l"))
    assertTrue(goals(1), goals(1).matches("2: +\\|- not .*l1 := l.*\\(false; default: l1 = l0\\)"))
    assertEquals(goals(0).substring(3), win.proofpanel.goaltext.getText)
  }

  @Test def c_savingWritesTheProofAndReopeningShowsIt(): Unit = {
    val saved = goals
    click("Proof", "Save")
    waitFor(new File(unitdir, "split-box-proof-info").isFile)
    assertTrue(new File(unitdir, "split-box-proof").isFile)
    click("Proof", "End Proof")
    waitFor(!strategyShown)
    click("Specification", "Close Unit")
    waitFor(title == "KIV - list-modules2")
    closeWindow()
    loop.join(10000)
    file.cd(project.getPath)
    loop = startLoop()
    waitFor(title == "KIV - list-modules2" && units.length == 2)
    openListAppend()
    assertTrue(lemmas.toString, lemmas.contains("split-box  (partial proof)"))
    selectLemma("split-box")
    click("Proof", "Begin Proof")
    waitFor(strategyShown && goals.nonEmpty)
    assertEquals(saved, goals)
  }

  @Test def cc_statementChangedOnDiscIsWarnedAndProvedAnew(): Unit = {
    val basefile = new File(unitdir, "theorembase")
    // each command is finished before the next step: the save's lemma list is shown before the base is edited
    click("Proof", "End Proof")
    waitFor(!strategyShown && idle)
    val written = basefile.lastModified
    click("Proof", "Save")
    waitFor(basefile.lastModified != written && idle)
    // somebody else gives split-box the statement of append-nil-right in the stored base
    // the save may still be writing the file: read it once it is whole
    var base: Lemmabase = null
    waitFor(scala.util.Try(file.load_obj(None, basefile.getPath)).map(b => base = b.asInstanceOf[Lemmabase]).isSuccess)
    val stmt = base.thelemmas.find(_.lemmaname == "append-nil-right").get.lemmagoal
    file.save_obj(base.copy(thelemmas = base.thelemmas.map(l => if (l.lemmaname == "split-box") l.copy(lemmagoal = stmt) else l)),
                  basefile.getPath)
    basefile.setLastModified(basefile.lastModified + 2000)
    selectLemma("split-box")
    click("Proof", "Begin Proof")
    waitFor(dialogText.contains("Reloading the theorems"))
    answer("")
    waitFor(dialogText.contains("The theorem has changed"))
    answer("")
    waitFor(goals.length == 1)
    assertTrue(goals.head, goals.head.matches("1: +\\|- append\\(l, nil\\) = l"))
  }

  @Test def d_stopEndsTheWaitingCommand(): Unit = {
    onEDT(win.innerpanel.lemmalist.clearSelection())
    click("Proof", "Begin Proof")
    waitFor(dialogPane.isDefined)
    val stop = components(window).collectFirst { case b: JButton if Option(b.getToolTipText).exists(_.startsWith("Tells KIV to stop")) => b }.get
    waitFor(stop.isEnabled)
    onEDT(stop.doClick())
    waitFor(dialogPane.isEmpty && idle)
    assertEquals("Stopped.", GUICommunication.statusMessage.getValue)
    closeWindow()
    waitFor(title == "KIV - list-modules2")
    closeWindow()
    loop.join(10000)
    assertFalse(loop.isAlive)
  }
}
