package zentelio.util

import Basicfuns._
import Primitive._
import ListFct._

object TopsortFct {

    /**
     * Reads consecutive elements of the reversed cycle as pairs (path(i+1), path(i)) and returns
     * the one that occurs least often in pali, keeping the earliest on ties. path needs at least
     * two elements, because path(1) is read before any check.
     */
    def mincycle[A](path : List[A], pali : List[(A,A)]) : (A,A) = {
      def mincycleH(path : List[A], minpa : (A,A), occs : Int) : (A,A) =
       if (path.tail.isEmpty) 
         minpa
       else {
         val newpa = (path(1), path.head)
         val newoccs = pali.count(pa => (pa == newpa))
         if (newoccs < occs)
           mincycleH(path.tail, newpa, newoccs)
         else
           mincycleH(path.tail, minpa, occs)
       }
      val newpa = (path(1), path.head)
      if (path.tail.isEmpty)
        newpa
      else
        mincycleH(path.tail, newpa, pali.count(pa => (pa == newpa)))
    }
  
     //Topsort für Halbordnungen

    /**
     * Sortiert eine Halbordnung in eine Totalordnung oder
     * Liste von Inseln der urspruenglichen Halbordnung                          
     * @param pali - die Halbordnung als Liste von Paaren
     * @param resolvecyclefun - Funktion, mit der Zyklen aufgeloest werden
     * @param addfun - Funktion, die Inseln an Totalordnung anhaengt
     * @param abortsortp - gibt an, ob das Sortieren abgebrochen werden soll,
     *                     sobald ein Zyklus auftaucht
     * @return - ein Paar aus der resultierenden Totalordnung bzw. Liste der
     *           Inseln und der Liste der Paare, deren Aufloesung zur Aufhebung
     *           eines Zyklus fuehrte
     */
    def extexttopsort[A, B](pali : List[(A,A)],
                                resolvecyclefun : (List[A], List[(A,A)]) => (A,A),
                                addfun : (List[A], List[B]) => List[B],
                                abortsortp : Boolean) : (List[B], List[(A,A)]) = {

      def topsortH(pali:List[(A,A)], order:List[B], conflli:List[(A,A)])
                  : (List[B], List[(A,A)]) = pali match {
        case Nil => (order, conflli)
        case x   => {
          val greaters = fsts(x).toSet

          // A pair stays if its second element still has an outgoing pair. All other pairs end in
          // a sink and are peeled this round.
          val p = ((pa1:(A,A)) => greaters.contains(pa1._2))
          val (rest, nogreaters) = x.partition(p)

          nogreaters match {
            // With abortsortp the remaining pairs come back as the second result, not pairs
            // resolved from cycles.
            case Nil => if(abortsortp) (order, x) else {
              // No pair ends in a sink here, so every remaining target also has an outgoing pair
              // and a cycle must exist. The chosen pair is removed and recorded in conflli before
              // retrying.
              val revcycle = find_cycle (List(x.head._2, x.head._1), x)
              val carcycle = resolvecyclefun(revcycle, x)
              topsortH(remove(carcycle, x), order, carcycle :: conflli)
            }
            case y   => {
              val restset =
                (for (pa <- rest; e <- List(pa._1,pa._2)) yield e).toSet
              // Firsts of peeled pairs that occur in no remaining pair would otherwise never reach
              // order. They are added after this round's sinks.
              val nomore =
                fsts(y).filter((x : A) => !(restset.contains(x))).distinct
              topsortH(rest, addfun(nomore, addfun (nodupsnds(y), order)), conflli)
            }
          }
        }
      }
      topsortH(pali, Nil, Nil)
    }

    /**
     * Sortiert eine Halbordnung in eine Totalordnung
     * @param pali - die Halbordnung als Liste von Paaren
     * @param resolvecyclefun - Funktion, mit der Zyklen aufgeloest werden
     * @return - ein Paar aus der resultierenden Totalordnung und der Liste
     *           der Paare, deren Aufloesung zur Aufhebung eines Zyklus fuehrte
     */
    def exttopsort[A](pali : List[(A,A)],
                             resolvecyclefun : (List[A], List[(A,A)]) => (A,A))
                   : (List[A], List[(A,A)]) =
      extexttopsort[A, A](pali, resolvecyclefun,
                          (li1:List[A], li2:List[A]) => append(li1, li2), false)

    /**
     * Skips empty layers, so wtopsort never yields an empty island.
     */
    def consifnonempty[A](li:List[A], lili:List[List[A]]): List[List[A]] =
      if (li.isEmpty) lili else li::lili

    /**
     * Sortiert eine Halbordnung in eine Liste von Inseln der
     * urspruenglichen Halbordnung
     * @param pali - die Halbordnung als Liste von Paaren
     * @param resolvecyclefun - Funktion, mit der Zyklen aufgeloest werden
     * @return - ein Paar aus der Liste der Inseln und der Liste der Paare,
     *           deren Aufloesung zur Aufhebung eines Zykls fuehrte
     */
    def extwtopsort[A](pali : List[(A,A)],
                       resolvecyclefun : (List[A], List[(A,A)]) => (A,A))
                    : (List[List[A]], List[(A,A)]) =
      extexttopsort(pali, resolvecyclefun,
                          (li:List[A], lili:List[List[A]]) =>
                             consifnonempty (li, lili),
                          false)

    /**
     * Sortiert eine Halbordnung in eine Totalordnung
     * @param pali - die Halbordnung als Liste von Paaren
     * @return - ein Paar aus der resultierenden Totalordnung und der Liste
     *           der Paare, deren Aufloesung zur Aufhebung eines Zyklus fuehrte
     */
    def topsort[A](pali : List[(A,A)]) : (List[A], List[(A,A)]) =
       exttopsort[A](pali, mincycle[A])
    
    /**
     * Sortiert eine Halbordnung in eine Liste von Inseln der
     * urspruenglichen Halbordnung
     * @param pali - die Halbordnung als Liste von Paaren
     * @return - ein Paar aus der Liste der Inseln und der Liste der Paare,
     *           deren Aufloesung zur Aufhebung eines Zykls fuehrte
     */
    def wtopsort[A](pali : List[(A,A)]) : (List[List[A]], List[(A,A)]) =
      extexttopsort[A, List[A]] (pali, mincycle[A],
                                 (li:List[A], lili:List[List[A]]) =>
                                    consifnonempty(li, lili),
                                 false)

    /**
     * Sortiert eine Halbordnung in eine Totalordnung, Abbruch bei Zyklen
     * @param pali - die Halbordnung als Liste von Paaren
     * @return - ein Paar aus der resultierenden Totalordnung bzw. Liste der
     *           Inseln und der Liste der Paare, deren Aufloesung zur Aufhebung
     *           eines Zyklus fuehrte
     */
    def topsort_abort[A](pali : List[(A,A)]) : (List[A], List[(A,A)]) =
      extexttopsort[A, A](pali, 
                          (x: List[A], y: List[(A,A)]) => fail,
                          (li1:List[A], li2:List[A]) =>append(li1, li2), true)
 
   /*
    * Variante von topsort fuer Graphen (enthaelt auch Knoten ohne Kanten)
    */
    def topsort_list_abort[A](gra : List[(A, List[A])]) : (List[A], List[(A,A)]) = {
      val bots = fsts(gra.filter((x : (A, List[A])) => x._2.isEmpty))
      val pali = for (x <- gra;
                      y <- x._2) yield (x._1, y)
      val allns = detunion (fsts(pali), snds(pali))
      // Nodes without successors that occur in no pair are invisible to topsort_abort, so they are
      // appended at the end.
      val sings = detdifference(bots, allns)
      val res = topsort_abort(pali)
      (res._1:::sings, res._2)
    }

    // Follows the edges from the head of the reversed path until a node repeats
    @scala.annotation.tailrec
    def find_cycle[A](revpath : List[A], pali : List[(A,A)]) : List[A] = {
      val next = orl(find((pa : (A,A)) => (revpath.head == pa._1), pali),
                     /* else */ throw Typeerror(List("unexpected case in find-cycle",
                                                     "dynamic type error in make-asmspec")))
      val pos = revpath.indexOf (next._2)
      // A successor already on the path closes the cycle, and the result ends with revpath.head
      // again.
      if(pos == -1)
        find_cycle (next._2 :: revpath, pali)
      else {
      val first= subseq(revpath,0,pos+1)

      first ::: List(revpath.head)
      }
    }
}
