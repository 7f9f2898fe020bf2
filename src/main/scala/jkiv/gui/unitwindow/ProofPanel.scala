package jkiv.gui.unitwindow

import java.awt.{BorderLayout, GridLayout}
import java.awt.event.{KeyAdapter, KeyEvent, MouseAdapter, MouseEvent}
import javax.swing.{JButton, JLabel, JList, JPanel, JScrollPane, JSplitPane, JTextArea}

import jkiv.KIVSystem
import jkiv.gui.util.JKivPanel
import kiv.kivstate.DevinfoCommands

/** The proof in the strategy tab: the current goal, the rules that apply to it (a rule is applied
  * with "Apply Rule" or a double click) and the open goals (a double click or Enter makes one the
  * current goal). */
class ProofPanel extends JKivPanel {
  val title = new JLabel(" ")
  val goaltext = new JTextArea(10, 60)
  val rulelist = new JList[String]()
  val goallist = new JList[String]()
  val applybutton = new JButton("Apply Rule")
  goaltext.setEditable(false)
  applybutton.addActionListener(_ => applySelectedRule())
  rulelist.addMouseListener(new MouseAdapter {
    override def mouseClicked(e: MouseEvent): Unit = if (e.getClickCount == 2) applySelectedRule()
  })
  goallist.addMouseListener(new MouseAdapter {
    override def mouseClicked(e: MouseEvent): Unit = if (e.getClickCount == 2) switchToSelectedGoal()
  })
  goallist.addKeyListener(new KeyAdapter {
    override def keyPressed(e: KeyEvent): Unit = if (e.getKeyCode == KeyEvent.VK_ENTER) switchToSelectedGoal()
  })
  private val rulepanel = new JPanel(new BorderLayout)
  rulepanel.add(new JLabel("Rules"), BorderLayout.NORTH)
  rulepanel.add(new JScrollPane(rulelist), BorderLayout.CENTER)
  rulepanel.add(applybutton, BorderLayout.SOUTH)
  private val goalpanel = new JPanel(new BorderLayout)
  goalpanel.add(new JLabel("Open goals"), BorderLayout.NORTH)
  goalpanel.add(new JScrollPane(goallist), BorderLayout.CENTER)
  private val lists = new JPanel(new GridLayout(1, 2))
  lists.add(rulepanel)
  lists.add(goalpanel)
  setLayout(new BorderLayout)
  add(title, BorderLayout.NORTH)
  add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(goaltext), lists), BorderLayout.CENTER)

  /** sends the selected rule to be applied to the current goal */
  def applySelectedRule(): Unit =
    Option(rulelist.getSelectedValue).foreach(r => KIVSystem.sendKIV(DevinfoCommands.apply_rule(r)))

  /** makes the selected open goal the current goal */
  def switchToSelectedGoal(): Unit =
    if (goallist.getSelectedIndex >= 0) KIVSystem.sendKIV(DevinfoCommands.switch_goal(goallist.getSelectedIndex + 1))

  /** shows the proof of the lemma proofname: its current goal, the rules for it and its open goals */
  def setProofState(proofname: String, goal: String, rules: List[String], goals: List[String]): Unit = {
    title.setText("Proof of " + proofname + (if (goals.isEmpty) ": no open goal" else ""))
    goaltext.setText(goal)
    goaltext.setCaretPosition(0)
    rulelist.setListData(rules.toArray)
    goallist.setListData(goals.toArray)
  }
}
