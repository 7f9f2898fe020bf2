/*
 * Starts a KIV system in expert mode on a background thread, builds project paths from a fixed
 * list of flashix subproject names, hands the codegen-flashix paths to Devinfo.FixProjects, then
 * prints a message and exits.
 */
import jkiv.{GlobalProperties, KIVSystem}
import kiv.kivstate.Devinfo
import kiv.util.GlobalOptions
import zentelio.util.KIVDynamicVariable

object FixFlashix
{
  def main(args: Array[String]): Unit = {
    KIVDynamicVariable.setMainThread()
    GlobalOptions.expert = true
    GlobalProperties.initStatic(GlobalOptions.expert)
    val kivsys = new KIVSystem(Thread.currentThread())
    new Thread(kivsys).start()


    val flprojects = List("concurrency/mutex", "concurrency/condition",
        "common", "mtd", "ubi-io", "ubi", "rbtree", "ebm-vol", "persistence-io",
        "wbuf", "binheap", "persistence", "btree", "gjournal", "afs", "aubifs",
        "cache", "locking", "posix", "vfs")

    val flspecs = flprojects.map(s => "?/flashix/"+s)
    val flspecsnew = flprojects.map(s => "?/flashix-new/"+s)
    // drop(2) skips the two concurrency entries, so this list starts at common.
    val codegenflashixprojects = flprojects.drop(2).map(s => "?/codegen-flashix/"+s)

    Devinfo.FixProjects(codegenflashixprojects)


    println("Finished successfullly")

    System.exit(0)
  }
}
