/*
 * Starts KIV in expert mode: it marks the current thread as main, initialises global properties
 * and runs a KIVSystem event loop on a new thread. It then issues a long run of file.cd calls and
 * finally calls StartKIV.startdcosi before exiting. The cd calls run one after another in source
 * order, so reordering or removing lines changes which path is the last one issued before startup.
 */
import jkiv.KIVSystem
import kiv.fileio.file
import kiv.kivstate.StartKIV
import kiv.util.GlobalOptions
import zentelio.util.KIVDynamicVariable

/** Main class starting KIV in different variants. */
object MyMain
{
  def main(args: Array[String]): Unit = {
    KIVDynamicVariable.setMainThread()
    GlobalOptions.expert = true
    // Expert mode is set first because initStatic takes the flag as its argument.
    jkiv.GlobalProperties.initStatic(GlobalOptions.expert)
    // The KIVSystem is given this main thread, which KIVSystem.interruptKiv will interrupt, while
    // its event loop runs on the separate thread started below.
    val kivsys = new KIVSystem(Thread.currentThread())
    new Thread(kivsys).start()


// Cd folders:
file.cd("?/tl/CASE-STUDIES/DMSQ")
file.cd("?/flashix-simple/WearLeveling")
file.cd("?/codegen-flashix/aubifs")
file.cd("?/refinement/IO-Automata")
file.cd("?/lib/polyseparation")
file.cd("?/tl/CASE-STUDIES/MIRROR")
file.cd("?/refinement/statemodules")
file.cd("?/lib/polyseparation")
file.cd("?/VeriCode/VeriCodeLive")
file.cd("?/VeriCode/VeriCodeLiveSharing")
file.cd("?/codegen-statemodules/list-modules")
file.cd("?/fm-elite/Exercise8-solution")
file.cd("?/tl/CASE-STUDIES/DetectableQueue")
file.cd("?/codegen-flashix/ubi")
file.cd("?/codegen-examples/polystealtest")
file.cd("?/lib/basic")
file.cd("?/fmse/Vorlesung-return")
file.cd("?/btree/codegen-bintree")
file.cd("?/lib/polyseparation")
file.cd("?/fmse/exercises/exercise04")
file.cd("?/fmse/solutions/exercise04-solution")
file.cd("?/codegen-statemodules/list-modules")
file.cd("?/test/leadingstm-test")
file.cd("?/fmse/solutions/exercise11-solution")
file.cd("?/codegen-examples/polystealtest")
file.cd("?/lib/polyseparation")
file.cd("?/test/praktikum/Exercise8-poly-solution")
file.cd("?/btree/bintree")
file.cd("?/codegen-benchmarks/timsort3")
file.cd("?/lib/polybasic")
file.cd("?/verifythis2019/Challenge3")
file.cd("?/codegen-benchmarks/timsort3")
file.cd("?/codegen-statemodules/list-modules")
file.cd("?/VeriCode/VeriCodeLive")
file.cd("?/btree/codegen-btree")
file.cd("?/btree/btree")
file.cd("?/btree/codegen-bintree")
file.cd("?/tl/CASE-STUDIES/DetectableQueue")
file.cd("?/codegen-rbtree/poly-rbtree")
file.cd("?/lib/polybasic")
file.cd("?/refinement/statemodules")
file.cd("?/codegen-examples/polystealtest")
file.cd("/home/kiv/lehre/ws2627/abgaben/blatt3/Exercise3")
file.cd("?/lib/polybasic")
file.cd("?/codegen-flashix/btree")
file.cd("?/codegen-flashix/ebm-vol")
file.cd("?/codegen-flashix/btree2")
file.cd("?/codegen-flashix/flashix")
file.cd("/home/kiv/lehre/ws2627/abgaben/blatt4/Exercise4")
file.cd("?/lib/polyownership")
file.cd("?/VeriCode/VeriCodeLive")
file.cd("?/graphs/GraphAlgorithms")
file.cd("?/codegen-flashix/btree2")
file.cd("?/btree/btree")
file.cd("?/codegen-statemodules/list-modules2")

    // startdcosi runs on the main thread; System.exit is reached only once it returns, and it also
    // ends the event-loop thread.
    StartKIV.startdcosi()
    System.exit(0)
  }
}
