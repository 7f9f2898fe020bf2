/*
 * Starts a KIV system on a background thread, then shows two dialogs two seconds apart and exits
 * with status 0.
 */
import jkiv.{GlobalProperties, KIVSystem}
import kiv.gui.DialogFct
import zentelio.util.KIVDynamicVariable

object MondexMain
{
  def main(args: Array[String]): Unit = {
    KIVDynamicVariable.setMainThread()
    GlobalProperties.initStatic(true)
    val kivsys = new KIVSystem(Thread.currentThread())
    new Thread(kivsys).start()

    DialogFct.display("bla", "bla")
    Thread.sleep(2000)
    DialogFct.display("blo", "blo")
    Thread.sleep(2000)
    val zz = 3

    System.exit(0)

  }
}
