/*
 * Reads and writes a theorem base (Lemmabase), its proof trees and its proofinfos as serialized
 * objects under a directory, and guards the theorem base file with a lock file in that directory.
 * Most loaders and savers catch file or signature errors, ask the user whether to try again, and
 * then either recurse or call Basicfuns.fail. Locking loaders first call lockdir_wait, then load,
 * and call unlockdir in both arguments passed to Basicfuns.orl. The trait mixed into Lemmabase
 * saves the base without its proofs and records the file's write date in basedate. It later
 * compares that date with the file to decide whether to reload and merge, and fills in each
 * theorem's proof and proofinfo from files named by its entry.
 */
package kiv.lemmabase

import scala.annotation.tailrec
import kiv.fileio.Directory
import kiv.fileio.file
import kiv.fileio.GlobalFileDirNames
import kiv.gui.BasicIO
import kiv.gui.OutputFunctions
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint
import kiv.proof.Proofinfo
import kiv.proof.Tree
import kiv.project.Unitname
import kiv.signature.Currentsig
import zentelio.util.{Basicfuns, Fileerror, Primitive, Signatureerror, StringFct}
import kiv.lemmabase.LemmainfoList._

object FileIOFuns {

  //a directory is locked iff it contains a directory_lock file.

  def check_lockdir(dir:Directory) : Boolean = {
    // Returns true when the lock file is absent, so it is the negation of dirlocked. The lock path
    // is the plain concatenation of truename and the lock-file name.
    val lockfile = StringFct.concat(List(dir.truename, GlobalFileDirNames.directory_lock))
    !file.file_existsp(lockfile)
  }

  def dirlocked(dir:Directory): Boolean = {
    val lockfile = StringFct.concat(List(dir.truename, GlobalFileDirNames.directory_lock))
    file.file_existsp(lockfile)
  }

  /**
   * If the directory is unlocked, this writes the lock file. If the write fails or the directory
   * is already locked, it shows a two-button dialog. A result of 1 recurses to try again; any
   * other choice returns without this call having created the lock file, so callers go on
   * unlocked.
   */
  def lockdir_wait(dir:Directory) : Unit = {
    val lockfile = StringFct.concat(List(dir.truename, GlobalFileDirNames.directory_lock))
    if (check_lockdir(dir)) {
      try {
        // Writing an empty string is enough because every check here looks only at whether the
        // lock file exists, never at its contents.
        file.overwrite("", lockfile)
      }
      catch {
        case x: Fileerror => {
          val res = OutputFunctions.print_buttonlist("Lock lemmabase", "I can't lock the directory " ++
            Prettyprint.pp(dir) ++ ":\n\n" ++ Prettyprint.pp(x), List("Try to lock it again.", "Continue anyway."))
          if (res._1 == 1)
            lockdir_wait(dir)
        }
      }
    }
    else {
      val res = OutputFunctions.print_buttonlist("Lock lemmabase", "The directory " ++
        Prettyprint.pp(dir) ++ " is already locked.", List("Try to lock it again.", "Continue anyway."))
      if (res._1 == 1)
        lockdir_wait(dir)
    }
  }

  def lockdir(dir:Directory) : Unit = lockdir_wait(dir)

  /**
   * Deletes the lock file if it exists and does nothing otherwise. If the delete fails, the user
   * may retry, which is a tail call from the catch; declining calls Basicfuns.fail.
   */
  @tailrec
  def unlockdir(dir:Directory) : Unit = {
    val lockfile = StringFct.concat(List(dir.truename, GlobalFileDirNames.directory_lock))
    if (file.file_existsp(lockfile))
      try {
        file.delete_file(lockfile)
      }
      catch {
        case x: Fileerror =>
          if (BasicIO.print_confirm("I can't unlock directory " ++ Prettyprint.pp(dir) ++ ":\n\n" ++
            Prettyprint.pp(x) ++ "\n\nTry again?"))
            unlockdir(dir)
          else
            Basicfuns.fail
      }
  }

  /**
   * Removes the lock and then always fails, so the result type is Nothing and the call can stand
   * wherever a value is expected.
   */
  def unlockdir_fail(dir:Directory) : Nothing = {
    unlockdir(dir)
    Basicfuns.fail
  }

  /**
   * Declining the warning fails the whole operation, and confirming it removes the lock file.
   * dir_lockedp only adds one line to the message.
   */
  def ask_for_break_locks(dir_lockedp:Boolean, dir:Directory) : Unit = {
    val str1 = if(dir_lockedp) "--> The directory is locked.\n\n" else ""
    val str = "Directory " ++ dir.truename ++ "\n\nWARNING! WARNING! WARNING!\n\n" ++
    str1 ++ "\n\nRemove the locks and continue (or abort the complete operation)?"
    if (! BasicIO.print_confirm(str)) Basicfuns.fail
    else {
      unlockdir(dir)
    }
  }

  /**
   * Only when the lock file exists does the user get asked to break the lock before loading, and
   * each retry checks the lock again. Loading passes None, so no signature check is made.
   */
  def load_lemmabase_no_fuss_locks(dir:Directory): Lemmabase = {
    val lem_file = StringFct.concat(List(dir.truename, GlobalFileDirNames.global_lemma_filename))
    val lop = dirlocked(dir)
    if (lop) ask_for_break_locks(lop,dir)
    try {
      val base = file.load_obj(None, lem_file).asInstanceOf[Lemmabase]
      val longtime = file.file_write_date(lem_file)
      // The directory stored in the file is replaced by dir. basedate becomes the file's write
      // date, so later reload_*_if_necessary calls measure changes from this load.
      base.copy(lemmadir = dir, basedate = longtime)
    }
    catch {case x@(_: Fileerror | _: Signatureerror) =>
      if (BasicIO.print_confirm("I can't load the theorem base from \n" ++ lem_file ++ "\n\n" ++
        Prettyprint.pp(x) ++ "\n\nTry again?"))
        load_lemmabase_no_fuss_locks(dir)
      else Basicfuns.fail
    }


  }

  /**
   * Same as load_lemmabase_no_fuss_locks but ignores locks, and builds the path with
   * Directory.concdir instead of string concatenation.
   */
  def load_lemmabase_no_fuss(dir:Directory) : Lemmabase = {
    val lem_file = Directory.concdir(dir.truename, GlobalFileDirNames.global_lemma_filename)
    try {
      val base = file.load_obj(None, lem_file).asInstanceOf[Lemmabase]
      val longtime = file.file_write_date(lem_file)
      base.copy(lemmadir = dir, basedate = longtime)
    }
    catch {case x@(_: Fileerror | _: Signatureerror) =>
      if (BasicIO.print_confirm("I can't load the theorem base from \n" ++ lem_file ++ "\n\n" ++
        Prettyprint.pp(x) ++ "\n\nTry again?"))
        load_lemmabase_no_fuss(dir)
      else Basicfuns.fail
    }
  }

  /**
   * Passes optcsig to load_obj, so a signature mismatch can raise Signatureerror and reach the
   * retry prompt. Unlike its siblings, the prompt shows only the file name, not the error text.
   */
  def load_lemmabase_til_ok_h(optcsig:Option[Currentsig],dir:Directory) : Lemmabase = {
    val lem_file = StringFct.concat(List(dir.truename, GlobalFileDirNames.global_lemma_filename))
    try {
      val base = file.load_obj(optcsig, lem_file).asInstanceOf[Lemmabase]
      val longtime = file.file_write_date(lem_file)
      base.copy(lemmadir = dir, basedate = longtime)
    }
    catch {case x@(_: Fileerror | _: Signatureerror) =>
      if (BasicIO.print_confirm("I can't load the theorem base from \n" ++ lem_file ++ "\n\n\n\nTry again?"))
        load_lemmabase_til_ok_h(optcsig,dir)
      else Basicfuns.fail
    }
  }

  /**
   * With with_lockingp, the lock is taken before loading and unlockdir runs in both the success
   * and the failure argument of Basicfuns.orl. Without it, the load runs unguarded.
   */
  def load_lemmabase_til_ok(optcsig:Option[Currentsig],dir:Directory,with_lockingp:Boolean): Lemmabase = {
    if (with_lockingp) lockdir_wait(dir)
    Basicfuns.orl({val res = load_lemmabase_til_ok_h(optcsig,dir)
      if (with_lockingp) unlockdir(dir)
      res},
      {if (with_lockingp) unlockdir(dir)
        Basicfuns.fail })
  }

   def load_lemmas(optcsig:Option[Currentsig],dir:Directory,
      with_lockingp:Boolean) : Lemmabase = load_lemmabase_til_ok(optcsig,dir,with_lockingp)

  //special variant of load-lemmas that takes care that the basedate is updated after the locking!
   def load_dl_lemmabase_til_ok_h(dir:Directory,optcsig:Option[Currentsig],
      with_lockingp:Boolean,why:String) : Lemmabase = {
    // The file's write date becomes basedate only when with_lockingp is set, that is, when it is
    // read while the lock is held. Otherwise the basedate saved inside the file is kept. A
    // non-empty why is added to the retry prompt under "Additional information".
    val lem_file = StringFct.concat(List(dir.truename, GlobalFileDirNames.global_lemma_filename))
    try {val lemmabase =
      if(with_lockingp){val base = file.load_obj(optcsig, lem_file).asInstanceOf[Lemmabase]
        val longtime = file.file_write_date(lem_file)
        base.copy(lemmadir = dir, basedate = longtime)}
      else {val base = file.load_obj(optcsig, lem_file).asInstanceOf[Lemmabase]
        base.copy(lemmadir = dir)}
      lemmabase}
    catch {case x@(_: Fileerror | _: Signatureerror) =>
      if (BasicIO.print_confirm("I can't load the theorem base from \n" ++ lem_file ++ "\n\n" ++
      Prettyprint.pp(x) ++ "\n\n"  ++
      (if (why == "") "" else "Additional information:\n" ++ why ++ "\n\n") ++ "Try again?"))
        load_dl_lemmabase_til_ok_h(dir, optcsig, with_lockingp, why)
      else Basicfuns.fail
    }
  }

  /**
   * After loading, the directory saved in the base is compared with dir. For example, if the base
   * says A but was loaded from B, the user is asked to re-save it under B. Confirming writes the
   * file there, and declining fails. The locked branch removes the lock on both outcomes.
   */
  def load_dl_lemmabase_til_ok_why(dir:Directory,optcsig:Option[Currentsig],
                             with_lockingp:Boolean,why:String) : Lemmabase =
  { if(with_lockingp) {
    lockdir_wait(dir)
    Basicfuns.orl( {
      val base = load_dl_lemmabase_til_ok_h(dir, optcsig, with_lockingp, why);
      val new_base =
        if (dir != base.lemmadir){if (BasicIO.print_confirm("The theorems directory has changed from \n" ++
       (Prettyprint.pp(base.lemmadir) ++ " to " ++ Prettyprint.pp(dir)) ++ ".\n" ++
       "Save the theorem base with the new directory and proceed?\n\nOtherwise I will abort."))
        {val nbase = base.copy(lemmadir = dir).save_lemmabase(dir)
          // The write date is read again after the save, so basedate matches the file just written
          // and a later reload check sees no change.
          val lem_file = dir.truename ++ GlobalFileDirNames.global_lemma_filename
          val longtime = file.file_write_date(lem_file)
          nbase.copy(basedate = longtime)}
        else Basicfuns.fail}
        else base
      unlockdir(dir)
      new_base}, {unlockdir(dir)
      Basicfuns.fail});
  }
  else
    // The unlocked branch makes the same directory check with no lock handling, and its failure
    // argument simply fails.
    Basicfuns.orl ({val base = load_dl_lemmabase_til_ok_h(dir,optcsig,with_lockingp,why);
      val new_base =
        if (dir != base.lemmadir)
          if (BasicIO.print_confirm("The theorems directory has changed from \n" ++
            (Prettyprint.pp(base.lemmadir) ++ " to " ++ Prettyprint.pp(dir)) ++ ".\n" ++
            "Save the theorems base with the new directory and proceed?\n\nOtherwise I will abort."))
            {val nbase =  base.copy(lemmadir = dir).save_lemmabase(dir)
            val lem_file = dir.truename ++ GlobalFileDirNames.global_lemma_filename
            val longtime = file.file_write_date(lem_file)
            nbase.copy(basedate = longtime)}
          else Basicfuns.fail
        else base
      new_base},
      {Basicfuns.fail})
  }

  def load_dl_lemmabase_til_ok(dir:Directory,optcsig:Option[Currentsig],
                               with_lockingp:Boolean) : Lemmabase =
    // An empty why leaves out the additional-information part of the retry message.
    load_dl_lemmabase_til_ok_why(dir,optcsig,with_lockingp,"")

  /**
   * Prepares a theorems directory: it deletes any leftover lock file, creates the directory when
   * missing, and writes and returns a default base whose lemmadir is dir.
   */
  def init_lemma_directory(dir:Directory) : Lemmabase = {
    //first delete possible directory locks
    kiv.gui.file.delete_til_ok(StringFct.concat(List(dir.truename, GlobalFileDirNames.directory_lock)));
val fdir = file.resolveKIVPath(dir)
    if (!fdir.exists())
      fdir.mkdir()

    Lemmabase.default_lemmabase.copy(lemmadir = dir).save_lemmabase(dir)
  }

  // Loads a Proofinfo without a signature check. If optcsig is given, it then checks the variables
  // of the proof extras that are not concretesimprulesp against that signature. Only Fileerror is
  // caught here, so a Signatureerror raised by the check reaches the caller; load_lemma_proof
  // relies on this.
  @tailrec
  def load_proofinfo_til_ok(optcsig:Option[Currentsig],file_name:String): Proofinfo = {
    try {
      val proofinfo@Proofinfo(_,proofextras) = file.load_obj(None, file_name).asInstanceOf[Proofinfo]

      if (optcsig.isEmpty) proofinfo
      else {
      // !!!!! check again whether a global ref has to be filterd out
        val sigcheck = proofextras.filterNot((pe) => pe.concretesimprulesp)
        // A Currentsig is built from the filtered extras, and csigs_over_csig_reasonp returns an
        // ok flag together with the message that goes into the thrown Signatureerror.
        val xovs = sigcheck.map(_.vars)
        val (ok1,errormsg1) = Currentsig.cursig (sigcheck) . csigs_over_csig_reasonp(xovs,optcsig.get)
        if (!ok1) throw Signatureerror (List(errormsg1)) else proofinfo
      }
    } catch { case x: Fileerror =>
      if (BasicIO.print_confirm("I can't load the proofinfo for the proof from file\n" ++ file_name ++ ":\n\n" ++
        Prettyprint.pp(x) ++ "\n\nTry again?"))
        load_proofinfo_til_ok(optcsig,file_name)
      else Basicfuns.fail
    }
  }

  // Loads a tree with no signature check; check_tree_sig does that step separately. Both file and
  // signature errors lead to the retry prompt.
  def load_tree_til_ok(file_name: String): Tree = {
    try {
      file.load_obj(None, file_name).asInstanceOf[Tree]
    } catch { case x@(_: Fileerror | _: Signatureerror) =>
      if (BasicIO.print_confirm("I can't load the proof:\n\n" ++ Prettyprint.pp(x) ++ "\n\nTry again?"))
        load_tree_til_ok(file_name)
      else Basicfuns.fail
    }
  }

  // Does nothing when optcsig is None. Otherwise it checks the tree's variables, collected with
  // the given goal infos, against the signature and throws Signatureerror on a mismatch.
  def check_tree_sig(tree:Tree,ginfos:List[kiv.proof.Goalinfo],optcsig:Option[Currentsig]) : Unit = {
    if (optcsig.isEmpty) ()
    else {
      val xovs = tree.varsli(ginfos)
      val (ok1,errormsg1) = Currentsig.cursig (tree) . csigs_over_csig_reasonp(xovs,optcsig.get)
      if (!ok1) throw Signatureerror (List(errormsg1)) else ()
    }
  }

  // The tree is loaded first and the proofinfo second. The signature check must come last because
  // it needs proofgoalinfos from the proofinfo. For example, file_name "x-proof" reads its info
  // from "x-proof-info".
  def load_proof_til_ok(optcsig:Option[Currentsig],file_name:String): (Tree,Proofinfo) = {
    val tree = load_tree_til_ok(file_name)
    val proofinfo = load_proofinfo_til_ok(optcsig,file_name ++ "-info")
    check_tree_sig(tree,proofinfo.proofgoalinfos,optcsig)
    (tree,proofinfo)
  }

  // Versioned file names are base_name followed by the proof or info marker and then the version
  // string, and the loading steps are the same as in load_proof_til_ok.
  def load_version_proof_til_ok(optcsig:Option[Currentsig],base_name:String,version:String): (Tree,Proofinfo) = {
    val proof_name = base_name ++ GlobalFileDirNames.proof_string ++ version
    val info_name = base_name ++ GlobalFileDirNames.proof_info_string ++ version
    val tree = load_tree_til_ok(proof_name)
    val proofinfo = load_proofinfo_til_ok(optcsig,info_name)
    check_tree_sig(tree,proofinfo.proofgoalinfos,optcsig)
    (tree,proofinfo)
  }

  // Saves the tree and offers a retry on Fileerror; declining fails.
  @tailrec
  def save_tree_til_ok(the_tree:Tree,file_name:String) : Unit = {
    try {file.save_obj(the_tree,file_name)}
    catch {case x: Fileerror =>
      if (BasicIO.print_confirm("I can't save the proof to \n" ++ file_name ++ "\n\n" ++
      Prettyprint.pp(x) ++ "\n\nTry again?"))
        save_tree_til_ok(the_tree,file_name)
      else Basicfuns.fail
    }
  }

  @tailrec
  def save_proofinfo_til_ok(infos:Proofinfo,file_name:String):Unit = {
    // Same retry scheme as save_tree_til_ok, for a proofinfo.
    try {file.save_obj(infos,file_name)}
    catch { case x: Fileerror =>
      if (BasicIO.print_confirm("I can't save the proofinfo for the proof to \n" ++
      file_name ++ "\n\n" ++ Prettyprint.pp(x) ++ "\n\nTry again?"))
        save_proofinfo_til_ok(infos,file_name)
      else Basicfuns.fail
    }
  }

// Find and load all proofs in a directory that have both a proof file and a proof info file.
// Signatures are not checked.

  def load_extern_proofs(ddir : Directory) : List[(String,Tree,Proofinfo)] = {
    val dir = ddir.truename
    val files = file.list_directory(dir)
    val pro_names = Primitive.mapremove((x:String) => zentelio.util.MoreStringFct.string_prefix(x,"-proof"),files)
    val inf_names = Primitive.mapremove((x:String) => zentelio.util.MoreStringFct.string_prefix(x,"-proof-info"),files)
    // Only names found by both scans are loaded. Paths are rebuilt by appending "-proof" and
    // "-proof-info" to dir and the name.
    val lems : List[String] = Primitive.detintersection[String](pro_names,inf_names)

    lems.map(((x)=>(x, load_tree_til_ok(dir++x++"-proof"),
                       load_proofinfo_til_ok(None,dir++x++"-proof-info"))))
  }

}

/**
 * Methods mixed into Lemmabase through the self-type. Each one returns a new copy of this instead
 * of changing it.
 */
trait FileIOFunsLemmabase {
  this:Lemmabase =>

  def save_lemmabase_res(dir:Directory): (Boolean, Lemmabase) = {
    //Save lemmabase. Return true and updated lemmabase if successful and
    //   false with the current state of the theorems otherwise.
    //   All proofs are removed from the lemmabase before it gets saved !

    val lem_file = StringFct.concat(List(dir.truename, GlobalFileDirNames.global_lemma_filename))
    // Only the copy that is written is stripped: changedp is false, the used lists are empty and
    // the trees are removed. On success the method returns this with just basedate updated, so the
    // caller keeps its proofs and changedp.
    val sbbase = this.copy(changedp = false, usedtrees = Nil, usedinfos = Nil)
    val sbase = sbbase.remove_trees_from_base()
    try {
      file.save_obj(sbase, lem_file)
      (true,
        { val longtime = file.file_write_date(lem_file)
        this.copy(basedate = longtime) }
      )
    } catch {
      case x: Fileerror =>
        val res = OutputFunctions.print_buttonlist("Save Lemmabase", "I'm not able to save the theorems to \n" ++
          lem_file ++ "\n\n" ++ Prettyprint.pp(x), List("Try to save them again?", "Continue without saving (all modifications and proofs will be lost!)"))
        // A result of 1 retries. Any other choice returns (false, this) with basedate unchanged,
        // so the unsaved state stays in memory.
        if (res._1 == 1) this.save_lemmabase_res(dir)
        else (false, this)
    }
  }

  /**
   * Drops the success flag and keeps only the resulting base.
   */
  def save_lemmabase(dir:Directory): Lemmabase = save_lemmabase_res(dir)._2

  /**
   * Compares the file's write date with basedate. For example, with basedate 100 and file date
   * 150, it reloads, merges the loaded base into this and returns (true, base) with basedate 150.
   * If the dates are equal, nothing is read.
   */
  def reload_lemmabase_if_necessary(optcsig:Option[Currentsig]) : (Boolean,Lemmabase) =  {
    val dir = this.lemmadir
    val lem_file = StringFct.concat(List(dir.truename, GlobalFileDirNames.global_lemma_filename))
    val longtime = file.file_write_date(lem_file)
    if(longtime==this.basedate) (false, this)	// no update necessary.
    else {
      try {
	kiv.gui.DialogFct.write_status("The file has changed on disc. Reloading the theorems.")
	BasicIO.print_info("","The file has changed on disc. Reloading the theorems.")
	val new_base = file.load_obj(optcsig, lem_file).asInstanceOf[Lemmabase]
        val m_base = this.merge_lemmabase(new_base)
        (true, m_base.copy(lemmadir = dir, basedate = longtime))
      }
      catch { case x@(_: Fileerror | _: Signatureerror) =>
        if (BasicIO.print_confirm("I can't load the theorem base from \n" ++ lem_file ++ "\n\n" ++
          Prettyprint.pp(x) ++ "\n\nTry again?"))
          this.reload_lemmabase_if_necessary(optcsig)
        else Basicfuns.fail
      }
    }
  }

  // Like reload_lemmabase_if_necessary, but it loads through load_dl_lemmabase_til_ok without
  // locking, which brings in that method's own retry prompt and directory-change check. Only
  // Fileerror is caught at this level. The date read before loading overrides whatever basedate
  // the load returned.
  def reload_base_if_necessary(optcsig:Option[Currentsig]) : (Boolean,Lemmabase) =  {
    val dir = this.lemmadir
    val lem_file = StringFct.concat(List(dir.truename, GlobalFileDirNames.global_lemma_filename))
    val longtime = file.file_write_date(lem_file)
    if(longtime==this.basedate) (false, this)	// no update necessary.
    else {
      try {
    kiv.gui.DialogFct.write_status("The file has changed on disc. Reloading the theorems.")
	BasicIO.print_info("","The file has changed on disc. Reloading the theorems.")
	val new_base = FileIOFuns.load_dl_lemmabase_til_ok(dir,optcsig,false)
        val m_base = this.merge_lemmabase(new_base)
        (true, m_base.copy(lemmadir = dir, basedate = longtime))
      }
      catch { case x: Fileerror =>
        if (BasicIO.print_confirm("I can't load the theorem base from \n" ++ lem_file ++ "\n\n" ++
          Prettyprint.pp(x) ++ "\n\nTry again?"))
      this.reload_base_if_necessary(optcsig)
      else Basicfuns.fail}
    }
  }

  // Theorems with neither a stored nor an existing proof are left as they are. The others get
  // their proofinfo, taken from memory when infosstoredp is set and otherwise loaded from the
  // theorem directory with the optional signature check.
  def load_all_proofinfos_add(optcsig:Option[Currentsig]) : Lemmabase = {
    val lem_dir = this.lemmadir.truename
    val linfos = this.thelemmas
    val new_linfos = linfos.map((x) =>
      if (!x.proofstoredp && !x.proofexistsp) x
      else { val proofinfo = 	if (x.infosstoredp) x.lemmaproofinfo
      else try {FileIOFuns.load_proofinfo_til_ok(optcsig,StringFct.concat(List(lem_dir, x.infofilename)))}
      catch { case Signatureerror(errormsgs,_,_,_) =>
        // The theorem name is put in front of the signature error messages, so the user can tell
        // which proofinfo failed.
        throw Signatureerror("Proofinfo for " ++ x.lemmaname ++ ":" :: errormsgs)}
       val proof_info = proofinfo
       x.set_proofinfo_in_lemmainfo(proof_info)})
    this.copy(thelemmas = new_linfos)

  }

  // Loads all proofinfos without checking any signature.
  def load_all_proofinfos : Lemmabase = this.load_all_proofinfos_add(None)

  // Returns the proof held in memory when it is stored. Otherwise it loads it from lemmadir plus
  // the name plus proof_string, and the info file is that name with "-info". The base itself is
  // not updated.
  def load_lemma_proof_til_ok(optcsig:Option[Currentsig],lem_name:String): (Tree,Proofinfo) =  {
    val lemmas = this.thelemmas
    val linfo = Basicfuns.orl(lemmas.get_lemma(lem_name),	//throws error if lem_name not found
    {throw BasicIO.print_error_anyfail(
    "load-lemma-proof-til-ok: Cant find theorem " ++ lem_name ++ ".\n" ++
    zentelio.util.StringFct.printstacktrace())})
    val file_name = this.lemmadir.truename ++ lem_name ++ GlobalFileDirNames.proof_string
    if (linfo.proofstoredp) (linfo.lemmaproof,linfo.lemmaproofinfo)
    else FileIOFuns.load_proof_til_ok(optcsig,file_name)
  }

  // For each theorem, it loads the tree if the proof exists but is not stored, then loads the
  // proofinfo if it is not stored. If either step fails, including when the user declines a retry,
  // contp keeps the original entry; otherwise the whole call fails.
  def load_all_proofs_cont_or_abort(contp:Boolean) : Lemmabase = {
    val lem_dir = this.lemmadir.truename
    val linfos = this.thelemmas
    val new_linfos = linfos.map((x) =>
      Basicfuns.orl ({
        val linfo1 = if (x.proofstoredp) x
        else if (x.proofexistsp) x.set_proof_in_lemmainfo(
        FileIOFuns.load_tree_til_ok(lem_dir ++ x.prooffilename)) else x
           val linfo2 = if (linfo1.infosstoredp) linfo1
        else if (linfo1.proofexistsp) linfo1.set_proofinfo_in_lemmainfo(
        FileIOFuns.load_proofinfo_til_ok(None,lem_dir ++ x.infofilename)) else linfo1
           linfo2
      },

      {if (contp) x else Basicfuns.fail}

      ))
    this.copy(thelemmas = new_linfos)
  }

  // Aborts on the first theorem whose proof can't be loaded.
  def load_all_proofs : Lemmabase = this.load_all_proofs_cont_or_abort(false)


// Loads all proofs, keeping a theorem unchanged if its proof can't be loaded
  def load_all_proofs_continue_on_error : Lemmabase =
    this.load_all_proofs_cont_or_abort(true)

  // Looks only at theorems with neither a stored nor an existing proof, and loads both files only
  // when both exist in the theorem directory.
  def load_extern_lemma_proofs: Lemmabase = {
    val lem_dir = this.lemmadir.truename
    val linfos = this.thelemmas
    val new_linfos = linfos.map((x) => {
      val pro_file = lem_dir ++ x.prooffilename
      val inf_file = lem_dir ++ x.infofilename
      if (x.proofstoredp || x.proofexistsp) x else {
        if (file.file_existsp(pro_file) && file.file_existsp(inf_file)) {
          x.set_proofinfo_in_lemmainfo(FileIOFuns.load_proofinfo_til_ok(None, inf_file)).set_proof_in_lemmainfo(FileIOFuns.load_tree_til_ok(pro_file))
        }
        else x
      }})
    this.copy(thelemmas = new_linfos)
  }

  // Because the loaded proof is not written back into the base, repeated calls for a theorem
  // without a stored proof read its files again.
  def get_lemma_proof(na:String,optcsig:Option[Currentsig]) : (Tree,Proofinfo) =  {
    val lemmas = this.thelemmas
    val linfo = Basicfuns.orl(lemmas.get_lemma(na),	//throws error
    {throw BasicIO.print_error_anyfail(
      "get-lemma-proof: Can't find theorem " ++ na ++ ".\n" ++  zentelio.util.StringFct.printstacktrace())})
    if (!linfo.proofstoredp)
      load_lemma_proof_til_ok(optcsig,na)
    else (linfo.lemmaproof,linfo.lemmaproofinfo) //is normal case.
  }

//returns four values : proof-existsp,tree,proofinfo,merged_lemmabase
//proof-exists is true if the load succeeds and false if some signature could have changed because
//of the loading process and thus makes the proof invalid.

  def load_lemma_proof(na:String,csig:Currentsig): (Boolean,Tree,Proofinfo,Lemmabase) = {
    val lemmas = this.thelemmas
    val linfo = Basicfuns.orl(lemmas.get_lemma(na),	//throws error
    {throw BasicIO.print_error_anyfail(
      "load-lemma-proof: Can't find theorem " ++ na ++ ".\n" ++
        zentelio.util.StringFct.printstacktrace())})
    // A stored proof is returned as it is. Otherwise the loaded proof and info replace the
    // theorem's entry through subst_linfo in the returned base.
    if (linfo.proofstoredp)
      (true,linfo.lemmaproof,linfo.lemmaproofinfo,this)	//is normal case.
    else{
      try {
        kiv.gui.DialogFct.write_status("Loading proof for " ++ na ++ ".")
        // Passing Some(csig) makes load_proofinfo_til_ok and check_tree_sig throw Signatureerror
        // on a mismatch, which the catch below handles.
        val ti = load_lemma_proof_til_ok(Some(csig),na)
        val prooftree = ti._1
        val proofinfo  = ti._2
        val newlinfo = linfo.set_proofinfo_in_lemmainfo(proofinfo).set_proof_in_lemmainfo(prooftree)
        val newbase = this.copy(thelemmas = lemmas.subst_linfo(na,newlinfo))
        (true,prooftree,proofinfo,newbase)
      }
      catch { case x: Signatureerror =>	//probably error because some needed-lemma has changed signature.
        BasicIO.show_info(Prettyprint.pp(x) ++ "\nThis makes the proof invalid!")
        // The proof is read again without a signature check so it can still be returned. The
        // theorem is marked Proofsiginvalid, and changedp is set so the changed validity gets
        // saved. The proof itself is not stored in the new base.
        val old_ti = load_lemma_proof_til_ok(None,na)
        val new_linfo = linfo.copy(validity = Primitive.adjoin(Proofsiginvalid, linfo.validity))
        val newbase = this.copy(changedp = true, thelemmas = lemmas.subst_linfo(na,new_linfo))
        (false,old_ti._1,old_ti._2,newbase)
      }
    }
  }

}

/**
 * Lets a Devinfo load the theorem base of a unit from unitlemmadir, without lock handling or a
 * signature check.
 */
trait FileIOFunsDevinfo {
  this:Devinfo =>
  def load_unit_lemmabase_no_fuss(unit_name:Unitname): Lemmabase =
    FileIOFuns.load_lemmabase_no_fuss(this.unitlemmadir(unit_name))
}
