/*
 * Fetches a lemma for proving while holding the lemma-directory lock. It reloads the base first if
 * needed, so the caller gets the current stored version of the lemma together with the possibly
 * reloaded base.
 */
package kiv.lemmabase

import kiv.gui.BasicIO
import kiv.signature.Currentsig

import kiv.lemmabase.LemmainfoList.toLemmainfoList
import zentelio.util.Basicfuns

trait BeginProofLemmabase {self: Lemmabase =>

    def get_lemma_to_prove[A](aname:String,sysinfo:A,csig:Currentsig) : (Lemmainfo0,Lemmabase) = {
      val base = self
      val directory = base.lemmadir
      // If the lock cannot be taken, this aborts with a message before anything is read.
      Basicfuns.orl(FileIOFuns.lockdir(directory),
        {throw BasicIO.show_info_anyfail("Somebody else is working on the theorem base. ~\n                                          Try again!")})
      Basicfuns.orl({
    val modi = base.modifiedlemmas.contains(aname) || base.addedlemmas.contains(aname)
        val lemmas = base.thelemmas
        val linfo = Basicfuns.orl(lemmas.get_lemma(aname),
          {throw BasicIO.show_info_anyfail(("get-lemma-to-prove: Can't find theorem "+ aname + "."))})
        val (changed1,newbase1) = base.reload_base_if_necessary(Some(csig))
        val newlemmas = newbase1.thelemmas
        // Names in addedlemmas keep their pre-reload entry; any other name must still exist after
        // the reload.
        val newlinfo = if (base.addedlemmas.contains(aname)) linfo else Basicfuns.orl(newlemmas.get_lemma(aname),
          {throw BasicIO.show_info_anyfail(("get-lemma-to-prove: Can't find theorem "+ aname +
            ". \nPerhaps somebody has deleted it."))})
        if (changed1 && newlinfo.thelemma!= linfo.thelemma)
          BasicIO.print_info("WARNING: The theorem has changed. ~\n                                         Using the new version.","")
        // The lock is released here on success; on any failure the outer orl's second argument
        // unlocks and rethrows fail, so the lock is released either way.
        FileIOFuns.unlockdir(directory)
        (newlinfo,newbase1)
      },
      { FileIOFuns.unlockdir(directory); throw Basicfuns.fail})
    }

}
