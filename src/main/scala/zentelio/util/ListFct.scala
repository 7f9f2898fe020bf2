/*
 * Generic helpers over immutable Lists used as sequences, sets, bags and association lists of
 * (key, value) pairs, mostly written as recursion on head and tail. Position arguments are
 * 1-based. Several helpers signal a miss by throwing fail, and orl lets a caller fall back to a
 * second expression in that case. Association-list updaters change the first entry whose key
 * matches and otherwise append a new entry at the end. The later helpers order keys by their
 * dependency lists, merge items into connected components and compute strongly connected
 * components with Tarjan's depth-first search in two variants, one over a hash map of node lists
 * and one over arrays of successor indices.
 */
package zentelio.util

import scala.math._

import Basicfuns._
import Primitive._

object ListFct {

  /**
   * Decrements but clamps at zero: dec(5) = 4 and dec(0) = 0; negative input is still decremented.
   */
  def dec(no: Int): Int = {
    if (no == 0) 0 else no-1
  }

  /**
   * Looks up 1-based positions, so gets(List(2,1), List(a,b,c)) = List(b,a); an index outside
   * 1..obj.length throws.
   */
  def gets[A](li :List[Int],obj :List[A]): List[A] =  {
    li.map(i => obj(i-1))
  }

  def triple1s[A, B, C](trili :List[(A, B, C)]): List[A] =  {
    trili.map(_._1)
  }

  def triple2s[A, B, C](trili :List[(A, B, C)]): List[B] =  {
    trili.map(_._2)
  }

  def triple3s[A, B, C](trili :List[(A, B, C)]): List[C] =  {
    trili.map(_._3)
  }

  /**
   * Builds the distinct first components by folding adjoin over the list, starting from an empty
   * result.
   */
  def nodupfsts[A, B](li: List[(A, B)]): List[A] = {
    li.foldLeft(List[A]())((res, x) => {adjoin(x._1, res)})
  }

  def nodupsnds[A, B](li: List[(A, B)]): List[B] = {
    li.foldLeft(List[B]())((res, x) => adjoin(x._2, res))
  }

  /**
   * Recursion is driven by li1 alone, so li2, li3 and li4 must each be at least as long as li1.
   */
  def Map4[A, B, C, D, E](afun: (A, B, C, D) => E, li1: List[A], li2: List[B], li3: List[C], li4: List[D]): List[E] = {
    if (li1.isEmpty) Nil
    else
      afun(li1.head, li2.head, li3.head, li4.head) ::
      Map4(afun, li1.tail, li2.tail, li3.tail, li4.tail)
  }

  /**
   * Requires a non-empty list, since li.head is read before the loop. Counts go in a mutable map,
   * and the winner changes only on a strictly higher count, so a tie goes to the element that
   * reached that count first: for List(a,b,b,a), b reaches 2 before a does and the result is
   * (b,2).
   */
  def MostFrequentElement[A](li: List[A]): (A, Int) = {
    var cntmap = new collection.mutable.HashMap[A, Int]()
    var (mostfrequent, highestfrequency) = (li.head, 1)
    var restli = li.tail
    cntmap(li.head) = 1
    while (!restli.isEmpty) {
      val el = restli.head
      restli = restli.tail
      val freq = cntmap.getOrElse(el, 0) + 1
      cntmap(el) = freq
      if (freq > highestfrequency) {
	highestfrequency = freq
	mostfrequent = el
      }
    }
    (mostfrequent, highestfrequency)
  }

  // Applies afun to each non-empty suffix, not to each element: maplist(f, List(1,2,3)) =
  // List(f(List(1,2,3)), f(List(2,3)), f(List(3))).
  def maplist[A, B](afun: List[A] => B, li: List[A]): List[B] = {
    if (li.isEmpty) Nil
    else
      afun(li) :: maplist(afun, li.tail)
  }

  // Pairs each element with its 1-based position through Map2, so the first call is fun(1,
  // li.head).
  def mapcount[A, B](fun: (Int, A) => B, li: List[A]): List[B] = {
    val li2 = List.range(1, li.length+1)
    Map2(fun, li2, li)
  }

  // Maps pairwise up to the shorter list and drops every pair for which fun fails, since orl then
  // takes the branch without that result.
  def mapremove2[A, B, C](fun :(A, B) => C, li1: List[A], li2 :List[B]): List[C] =  {
    if (li1.isEmpty) Nil
    else if (li2.isEmpty) Nil
    else orl (fun(li1.head, li2.head) :: mapremove2(fun, li1.tail, li2.tail),
	      mapremove2(fun, li1.tail, li2.tail))
  }

  def mapremove3[A, B, C, D](fun :(A, B, C) => D, x: List[A], y: List[B], z: List[C]): List[D] =  {
    if (x.isEmpty) Nil
    else if (y.isEmpty) Nil
    else if (z.isEmpty) Nil
    else orl (fun(x.head, y.head, z.head) :: mapremove3(fun, x.tail, y.tail, z.tail),
	      mapremove3(fun, x.tail, y.tail, z.tail))
  }

  // pos advances for dropped elements as well, so each surviving result is computed with the
  // element's true position.
  def mapremovech[A, B](fun :(Int, A) => B, pos :Int, li: List[A]): List[B] =  {
    if (li.isEmpty) Nil
    else orl (fun(pos, li.head) :: mapremovech(fun, pos+1, li.tail),
	      mapremovech(fun, pos+1, li.tail))
  }

  def remove_elems[A](to_remove: List[A], remove_in: List[A]): List[A] = {
    remove_in.filterNot(to_remove.contains(_))
  }

  // Keeps the elements of li1 that contains_eq does not find in li2 and puts them in front of li2.
  def detunion2_eq[A <: AnyRef](li1: List[A], li2: List[A]): List[A] = {
    if (li1.isEmpty) li2
    else
      li1.filterNot(contains_eq(li2, _)) ::: li2
  }

  def detunion_reduce[A](li: List[List[A]]): List[A] = {
    li.foldLeft(List[A]())(detunion)
  }

  def detunion_reduce_eq[A <: AnyRef](li: List[List[A]]): List[A] = {
    li.foldLeft(List[A]())(detunion_eq)
  }

  // Requires a non-empty list; foldl1(-, List(1,2,3)) = (1-2)-3 = -4.
  def foldl1[A](func: (A,A)=>A,l: List[A]):A = {
    l.tail.foldLeft(l.head)(func)
  }

  // Requires a non-empty list; foldr1(-, List(1,2,3)) = 1-(2-3) = 2.
  def foldr1[A](func: (A,A)=>A, l:List[A]) : A = {
    if (l.tail.isEmpty)  l.head
    else func(l.head, foldr1(func, l.tail))
  }

  // Cuts into chunks of no elements, with the remainder in the last chunk: firsts_n(2,
  // List(a,b,c,d,e)) = List(List(a,b), List(c,d), List(e)). An empty list gives List(Nil), and no
  // must be positive for the recursion to end.
  def firsts_n[A](no :Int, ll: List[A]): List[List[A]] =  {
    if (no < ll.length) ll.take(no) :: firsts_n(no,ll.drop(no))
    else List(ll)
  }

  // Ranges are half-open [start, end) and selected by a 1-based index; only the numbers inside the
  // chosen range are kept.
  def inrange(range :Int, nos :List[Int], all_ranges :List[(Int,
							    Int)]): List[Int] =  {
    val the_range = all_ranges(range - 1)
    nos.filterNot ((no: Int) => {(no < the_range._1) || (no >= the_range._2)})
  }

  // Maps global positions to elements of li, which holds only that range's block. With the ranges
  // from make_ranges(List(2,3,4)), range 2 is (3,6) and the offset is 2; nos List(1,4,5,7) keeps 4
  // and 5, which read li(1) and li(2).
  def getrange[A](range :Int, nos :List[Int],
		  all_ranges :List[(Int, Int)], li :List[A]): List[A] =
  {
    val ok_nos = inrange(range, nos, all_ranges)
    val offset = all_ranges(range-1)._1 - 1
    ok_nos.map((x: Int) => li(x-offset-1))
  }

  // Each range starts where the previous one ends, so the ranges tile one sequence with no gaps.
  def make_ranges_h(pos :Int,length_list :List[Int]): List[(Int, Int)] =  {
    if (length_list.isEmpty) Nil
    else (pos, pos + length_list.head) ::
	 make_ranges_h(pos + length_list.head,length_list.tail)
  }

  // make_ranges([2,3,4]) = [(1,3),(3,6),(6,10)]
  def make_ranges(length_list :List[Int]): List[(Int, Int)] =  {
    make_ranges_h(1, length_list)
  }

  // Removes the element at a 1-based position: remove_element(2, List(a,b,c)) = List(a,c).
  // Position 0 leaves the list unchanged, and a position past the end throws once the list runs
  // out.
  def remove_element[A](no :Int, llist :List[A]): List[A] =  {
    if (no == 0) {
      llist
    }
    else if (no == 1) {
      llist.tail
    }
    else {
      llist.head :: remove_element(no-1,llist.tail)
    }
  }

  // Returns the removed element and the rest: rempos(2, List(a,b,c)) = (b, List(a,c)). Throws fail
  // when the position is not reached before the list ends, which includes positions below 1.
  def rempos[A](po :Int,li :List[A]): (A, List[A]) =  {
    if (li.isEmpty) throw fail else
    if (po == 1) {
      (li.head, li.tail)
    }
    else {
      val res = rempos(po - 1, li.tail)
      (res._1, li.head :: res._2)
    }
  }

  // Counts occurrences per key: a matching entry is incremented in place, and an unseen key is
  // appended with count 1.
  def increment_entry[A](key :A, li :List[(A, Int)]): List[(A, Int)] =  {
    if (li.isEmpty) List((key,1))
    else if (key == li.head._1) (key, 1 + li.head._2) :: li.tail
    else li.head :: increment_entry(key,li.tail)
  }

  // Prepends value to the key's list, so values end up in reverse order of arrival.
  def add_to_entry[A, B](key :A,value :B,li :List[(A, List[B])]): List[(A,
									List[B])] =  {
    if (li.isEmpty) List((key, List(value)))
    else if (key == li.head._1) (key, value :: li.head._2) :: li.tail
    else li.head :: add_to_entry(key, value, li.tail)
  }

  // Like add_to_entry but adds value through adjoin, so the key's list behaves as a set.
  def adjoin_to_entry[A, B](key :A,value :B,li :List[(A, List[B])]): List[(A,
  									   List[B])] =  {
    if (li.isEmpty) List((key, List(value)))
    else if (key == li.head._1) (key, adjoin(value, li.head._2)) :: li.tail
    else li.head :: adjoin_to_entry(key, value, li.tail)
  }

  // Merges the whole value list into an existing entry with detunion, or appends it as a new
  // entry.
  def union_to_entry[A, B](key :A,value :List[B],li :List[(A, List[B])]): List[(A,
									  List[B])] =  {
    if (li.isEmpty) List((key, value))
    else if (key == li.head._1) (key, detunion(value, li.head._2)) :: li.tail
    else li.head :: union_to_entry(key, value, li.tail)
  }


  // Moves the element at pos to the front: rotate_elem(3, List(a,b,c,d)) = List(c,a,b,d). A
  // position below 2 or past the end returns the list unchanged.
  def rotate_elem[A](pos :Int,li:List[A]): List[A] =  {
    if ((pos <= 1) || (pos > li.length)) li
    else
      li(pos-1) :: remove_element(pos,li)
  }

  // no counts every element, matched or not, so the reported positions are those in the original
  // list.
  def enumerate_if_h[A](test_pred :A => Boolean,li :List[A],no :Int): List[(A,
									    Int)]
  =  {
    if (li.isEmpty) Nil
    else {
      if (test_pred(li.head)) (li.head, no) ::
	 enumerate_if_h(test_pred, li.tail, 1 + no)
      else enumerate_if_h(test_pred,li.tail, no + 1)
    }
  }

  // enumerate_if(even, List(3,4,6)) = List((4,2), (6,3)), with 1-based positions.
  def enumerate_if[A](test_pred :A => Boolean,li :List[A]): List[(A, Int)] =  {
    enumerate_if_h(test_pred, li, 1)
  }

  // Inserts before the first element for which testpred(elem, element) holds, otherwise at the
  // end. With < on an ascending list, an equal element goes after the existing equal ones.
  def insert_ina_list[A](testpred :(A, A) => Boolean,elem :A,ll :List[A]): List[A] =  {
    if (ll.isEmpty) List(elem)
    else if (testpred(elem,ll.head)) elem :: ll
    else ll.head :: insert_ina_list(testpred, elem, ll.tail)
  }

  def sort_strings(li: List[String]): List[String] = {
    li.sortWith(_<_)
  }

  // here we sort, so that the highest numbers come first
  def sort_intpairs[A](li: List[(A, Int)]): List[(A, Int)] = {
    // sortWith is stable, so pairs with equal counts keep their input order.
    li.sortWith(_._2>_._2)
  }

  def sort_stringpairs[A](li: List[(String, A)]): List[(String, A)] = {
    li.sortWith(_._1<_._1)
  }

  // Walks both lists in step; li2 must be at least as long as li1.
  def count_if2[A, B](a_test :(A, B) => Boolean, li1 :List[A],li2 :List[B]): Int =  {
    if (li1.isEmpty) 0
    else if (a_test(li1.head,li2.head)) 1 + count_if2(a_test,li1.tail,li2.tail)
    else count_if2(a_test,li1.tail,li2.tail)
  }

  @annotation.tailrec
  def is_prefix[A](pre :List[A],li :List[A]): Boolean =  {
    if (pre.isEmpty) true
    else if (li.isEmpty) false
    else if (pre.head != li.head) false
    else is_prefix(pre.tail,li.tail)
  }

  // Demands a strictly shorter prefix: is_true_prefix(List(1), List(1)) is false, while is_prefix
  // gives true.
  @annotation.tailrec
  def is_true_prefix[A](pre :List[A],li :List[A]): Boolean =  {
    if (pre.isEmpty) !li.isEmpty
    else if (li.isEmpty) false
    else if (pre.head != li.head) false
    else is_true_prefix(pre.tail,li.tail)
  }

  // Strips pre from the front of l and throws fail when pre is not a prefix of l.
  @annotation.tailrec
  def without_prefix[A](l :List[A],pre :List[A]): List[A] =  {
    if (pre.isEmpty) l
    else if (l.isEmpty) throw fail
    else if (l.head != pre.head) throw fail
    else without_prefix(l.tail,pre.tail)
  }

  // Only the first entry with the key is replaced, and later duplicates stay.
  def set_assoc[A, B](key :A, value :B,alist :List[(A, B)]): List[(A, B)] =  {
    if (alist.isEmpty) List((key, value))
    else if (key == alist.head._1) (key, value) :: alist.tail
    else alist.head :: set_assoc(key, value, alist.tail)
  }

  // Combines the old and new values with func(old, new). If that call fails, orl takes the
  // alternative, which drops the entry entirely.
  def set_assoc_f[A, B](key :A, new_value :B, alist :List[(A, B)],
			func:(B,B)=>B): List[(A, B)] =
  {
    if (alist.isEmpty) List((key, new_value))
    else if (key == alist.head._1) orl((key, func(alist.head._2,
						   new_value)) ::
				       alist.tail,
				       alist.tail)
    else alist.head :: set_assoc_f(key, new_value, alist.tail, func)
  } 

  // Unlike the updaters, removes every entry with the key, not just the first.
  def del_assoc[A, B](key :A,alist :List[(A, B)]): List[(A, B)] =  {
    if (alist.isEmpty) alist
    else if (key == alist.head._1) del_assoc(key,alist.tail)
    else alist.head :: del_assoc(key,alist.tail)
  }

  def assocsnd[A, B](comp :A,tupel_list :List[(A, B)]): B =  {
    assoc(comp,tupel_list)._2
  }

  // get all 2nd components of an assoclist with given key
  def assocsnds[A, B](key :A,alist :List[(A, B)]): List[B] =  {
    alist.flatMap(x => if (x._1 == key) List(x._2) else Nil)
  }

  // return all duplicate entries in li
  // each entry is returned only once
  // get_dups_once([1,2,3,1,1,4,3]) = [1,3]
  def get_dups_once[A](li: List[A]): List[A] = {
    // adjoin keeps each duplicate only once, however often it recurs further on.
    if (li.isEmpty) li
    else if (li.tail.contains(li.head))
      adjoin(li.head, get_dups_once(li.tail))
    else get_dups_once(li.tail)
  }

  // Drops an element when any later element matches it, so the last of each group survives: with
  // ==, List(1,2,1) gives List(2,1).
  def remove_duplicates_if[A](test_pred :(A, A) => Boolean,li :List[A]): List[A] =  {
    if (li.isEmpty) Nil
    else if (li.tail.exists(test_pred(li.head,_ ))) remove_duplicates_if(test_pred,li.tail)
    else li.head :: remove_duplicates_if(test_pred,li.tail)
  }

  // Splits two parallel lists by a pairwise test into (passing pairs, failing pairs); elements
  // beyond the shorter list are ignored.
  def Partition2[A, B](tst :(A, B) => Boolean, li1 :List[A],
		       li2 :List[B]): ((List[A], List[B]), (List[A], List[B])) =  {
    val res1 = new collection.mutable.ListBuffer[A]()
    val res2 = new collection.mutable.ListBuffer[B]()
    val res3 = new collection.mutable.ListBuffer[A]()
    val res4 = new collection.mutable.ListBuffer[B]()
    var (li1rest, li2rest) = (li1, li2)
    while (!(li1rest.isEmpty || li2rest.isEmpty)) {
      val (a1, a2) = (li1rest.head, li2rest.head)
      if (tst(a1,a2)) {res1 += a1; res2 += a2 }
      else {res3 += a1; res4 += a2 }
      li1rest = li1rest.tail; li2rest = li2rest.tail
    }
    ((res1.toList,res2.toList),(res3.toList,res4.toList))
  }

  def Filter2[A, B](a_fun :(A, B) => Boolean, li1 :List[A],
		    li2 :List[B]): (List[A], List[B]) =  {
    val res1 = new collection.mutable.ListBuffer[A]()
    val res2 = new collection.mutable.ListBuffer[B]()
    var (li1rest, li2rest) = (li1, li2)
    while (!(li1rest.isEmpty || li2rest.isEmpty)) {
      val (a1, a2) = (li1rest.head, li2rest.head)
      if (a_fun(a1,a2)) {res1 += a1; res2 += a2}
      li1rest = li1rest.tail; li2rest = li2rest.tail
    }
    (res1.toList, res2.toList)
  }

  def FilterNot2[A, B](a_fun :(A, B) => Boolean,li1 :List[A],li2 :List[B]): (List[A],
									     List[B]) =  {
    val res1 = new collection.mutable.ListBuffer[A]()
    val res2 = new collection.mutable.ListBuffer[B]()
    var (li1rest, li2rest) = (li1, li2)
    while (!(li1rest.isEmpty || li2rest.isEmpty)) {
      val (a1, a2) = (li1rest.head, li2rest.head)
      if (! a_fun(a1,a2)) {res1 += a1; res2 += a2}
      li1rest = li1rest.tail; li2rest = li2rest.tail
    }
    (res1.toList, res2.toList)
  }

  // Pairs each element with its 1-based position and drops listed positions:
  // remove_elements(List(1,3), List(a,b,c)) = List(b).
  def remove_elements[A](nos :List[Int],li :List[A]): List[A] =  {
    FilterNot2((x: A, pos: Int) => (nos.contains(pos)), li,
	       List.range(1, li.length+1))._1
  }

  def remove_equal_once_fail[A](comp :A,ll :List[A]): List[A] =  {
    if (ll.isEmpty)	throw fail
    else if (comp == ll.head)  ll.tail
    else  ll.head :: remove_equal_once_fail(comp,ll.tail)
  }

  // returns true if content of "li1" and "li2" is the same, up to the
  // order in "li2"
  def order_equal[A](li1 :List[A],li2 :List[A]): Boolean =  {
    // Compares lists as multisets by removing each element of li1 once from li2; a missing element
    // throws fail, which orl turns into false. List(1,2,1) and List(2,1,1) compare equal.
    if (li1.isEmpty) (li2.isEmpty)
    else orl (order_equal(li1.tail, remove_equal_once_fail(li1.head,li2)),
	      false)
  }

  // The value ends up at position pos: insert_element(2, x, List(a,b)) = List(a,x,b), and pos =
  // length+1 appends. Position 0 leaves the list unchanged.
  def insert_element[A](pos :Int,vali :A,ll :List[A]): List[A] =  {
    if (pos == 0) ll
    else if (pos == 1) vali :: ll
    else ll.head :: insert_element(pos - 1, vali, ll.tail)
  }

// for: (List(A_1 A_2 A_3), List(B_1, B_2, B_3))
// gives: List(A_1, B_1, A_2, B_2, A_3, B_3)
  def special_merge[A](list1 :List[A],list2 :List[A]): List[A] =  {
    // Length is driven by list2, so list1 must be at least as long.
    if (list2.isEmpty) Nil
    else list1.head :: list2.head :: special_merge(list1.tail,list2.tail)
  }

  @annotation.tailrec
  def special_unmerge_h[A](ll :List[A],li1 :List[A],li2 :List[A]): (
	      List[A], List[A]) =  {
    // Inverse of special_merge: List(a1,b1,a2,b2) gives (List(a1,a2), List(b1,b2)). The input
    // needs even length, since ll.tail.head is read on each step.
    if (ll.isEmpty) (li1, li2)
    else special_unmerge_h(ll.tail.tail, li1 ::: List(ll.head), li2 ::: List(ll.tail.head))
  }

  // first element of result: first no elements of ll
  @annotation.tailrec
  def divide_list_h[A](no :Int,ll :List[A],res :List[A]): (List[A], List[A]) =
  {
    // Stops early on an empty list, so no larger than the length yields the whole list and Nil.
    if (no == 0) (res,ll)
    else if (ll.isEmpty) (res,ll)
    else divide_list_h(no - 1, ll.tail, res ::: List(ll.head))
  }

  // Valid split points are 0 through length, so divide_list(2, List(a,b,c)) = (List(a,b),
  // List(c)). Anything else raises a Usererror whose message carries the index, the length and a
  // stack trace.
  def divide_list[A](no :Int,ll :List[A]): (List[A], List[A]) =  {
    if ((no < 0) || (no > ll.length))
      throw Usererror("divide-list: Illegal index "+no+
		      " for list of length "+ll.length+".\n"+
		      zentelio.util.StringFct.printstacktrace())
    else divide_list_h(no, ll, Nil)
  }

  // Unlike firsts_n, a chunk size equal to the length returns the list whole; no must be positive
  // for the recursion to end.
  def divide_list_at[A](no :Int,li :List[A]): List[List[A]] =  {
    if (no >= li.length) List(li)
    else 
      li.take(no) :: divide_list_at(no,li.drop(no))
  }

  // Returns (only in xs, in both, only in ys); a common element is removed from ys before
  // recursing. For xs List(1,2,3) and ys List(2,4) the result is (List(1,3), List(2), List(4)).
  def divide_listsandcommons[A](xs: List[A], ys: List[A]):
      (List[A], List[A], List[A]) =
  {if (xs.isEmpty) (Nil, Nil, ys)
   else if (ys.isEmpty) (xs, Nil, Nil)
   else {val x = xs.head
	 val commonp = ys.contains(x)
	 val res = divide_listsandcommons(xs.tail,
					  if (commonp) remove(x, ys) else ys)
	 if (commonp) 
	   (res._1, x :: res._2, res._3)
	 else (x :: res._1, res._2, res._3)}
  }

  // Delegates to position_test_max_h with an equality test, starting at position 1 and bounded by
  // the list length.
  def positions[A](comp :A,ll :List[A]): List[Int] =  {
    position_test_max_h(ll, 1, ll.length, (x => x == comp), false)
  }

  def positions_test[A](testpred :A => Boolean,ll :List[A]): List[Int] =  {
    position_test_max_h(ll, 1, ll.length, testpred, false)
  }

  def positions_if[A](x0 :A => Boolean,x1 :List[A]): List[Int] =  {
    positions_test(x0, x1)
  }

  // replace_equal_once(old,new,list)
  def replace_equal_once[A](old :A,newvar :A,ll :List[A]): List[A] =  {
    // Replaces only the first equal element, and returns the list unchanged when there is none.
    if (ll.isEmpty) Nil
    else if (old == ll.head) newvar :: ll.tail
    else ll.head :: replace_equal_once(old, newvar, ll.tail)
  }

  // replace element at position pos by valli
  def subst_element_list[A](pos :Int,valli :List[A],ll :List[A]): List[A] =  {
    // Splices the whole list valli in place of one element: subst_element_list(2, List(x,y),
    // List(a,b,c)) = List(a,x,y,c).
    if (pos == 0) ll
    else if (pos == 1)  valli ::: ll.tail
    else ll.head :: subst_element_list(pos - 1, valli, ll.tail)
  }

  // len must be non-negative; a negative len never reaches the zero case.
  def mk_list[A](len :Int,init :A): List[A] =  {
    if (len == 0) Nil
    else init :: mk_list(len - 1, init)
  }

// computes the intersection of all sets of the given list of lists "lilist"
// mk_cut [[a,b,c],[b,c,d],[b,c]] == [b,c]
  def mk_cut[A](lilist :List[List[A]]): List[A] =  {
    // An empty outer list gives Nil, not a universal set; otherwise detintersection folds from the
    // right.
    if (lilist.isEmpty) Nil
    else if (lilist.tail.isEmpty) lilist.head
    else detintersection(lilist.head, mk_cut(lilist.tail))
  }

  // Elements mapped to Some go, as their mapped values, into the first list, and elements mapped
  // to None go unchanged into the second; both keep input order.
  def PartitionMap[A, B](mapFn :A => Option[B], li :List[A]): (List[B],
							       List[A]) =
  {
    val res1 = new collection.mutable.ListBuffer[B]()
    val res2 = new collection.mutable.ListBuffer[A]()
    var lirest = li
    while (!lirest.isEmpty) {
      val a = lirest.head
      mapFn(a) match {
	case None => res2 += a
	case Some(b) => res1 += b
      }
      lirest = lirest.tail
    }
    (res1.toList, res2.toList)
  }

  import scala.reflect.ClassTag
  // partition a list according to type
  def partitionByType[X <: Y : ClassTag, Y : ClassTag](xs: List[Y]): (List[X], List[Y]) =
    // The ClassTag context bounds make the pattern x: X a runtime class check rather than an
    // erased one. Appending with :+ copies the list, so the cost grows quadratically with the
    // input.
    xs.foldLeft(List.empty[X], List.empty[Y]) {
      case ((xs, ys), x: X) => (xs :+ x, ys)
      case ((xs, ys), y) => (xs, ys :+ y)
    }

  // try to apply (tried) function to each element, succeed if any try 
  // succeeds
  // tests "fun(li(i), arg1)" for each "i" until success 
  def try1[A, B, C](fun :(A, B) => C,li :List[A],arg1 :B): C =  {
    // The first success wins; if fun fails on every element, the final empty case throws fail.
    if (li.isEmpty) throw fail
    else orl (fun(li.head, arg1),
	      try1(fun,li.tail, arg1))
  }

  // tests "fun(li(i), arg1, arg2)" for each "i" until success 
  def try2[A, B, C, D](fun :(A, B, C) => D,li :List[A],arg1 :B,arg2 :C): D =  {
    if (li.isEmpty) throw fail
    else orl (fun(li.head, arg1, arg2),
	      try2(fun,li.tail, arg1, arg2))
  }

  // tests "fun(li(i),arg1, arg2, arg3)" for each "i" until success 
  def try3[A, B, C, D, E](fun :(A, B, C, D) => E,li :List[A],
			  arg1 :B,arg2 :C, arg3 :D): E =  {
    if (li.isEmpty) throw fail
    else orl (fun(li.head, arg1, arg2, arg3),
	      try3(fun, li.tail, arg1, arg2, arg3))
  }

  // tests "fun(li(i))" for each "i" until success 
  // Result: value of the evaluated function at this place,
  // and the rest of the list behind it
  def try_rest[A, B](fun :A => B,li :List[A]): (B, List[A]) =  {
    // Elements before the first success are discarded along with it, and only the tail behind it
    // is returned.
    if (li.isEmpty) throw fail
    else orl ((fun(li.head), li.tail),
	      try_rest(fun,li.tail))
  }

  // Merge "elem" with the first element of "li" for which
  // "merge_fun(elem, element)" succeeds, replacing that element.
  // If merge_fun fails for all elements, "elem" is appended at the end.
  def insert_merge[A](elem :A,merge_fun :(A, A) => A,li :List[A]): List[A] =  {
    // merge_fun(elem, element) supplies the replacement, so the merged value takes the place of
    // that element.
    if (li.isEmpty) List(elem)
    else orl (merge_fun(elem, li.head) :: li.tail,
	      li.head :: insert_merge(elem,merge_fun,li.tail))
  }

  // Insert successively the elements of li1 into li2, using insert_merge.
  def merge[A](merge_fun :(A, A) => A, li1 :List[A], li2 :List[A]): List[A] =  {
    // Recurses before inserting, so the last element of li1 is merged into li2 first and the head
    // of li1 last.
    if (li1.isEmpty) li2
    else insert_merge(li1.head, merge_fun, merge(merge_fun, li1.tail, li2))
  }

// add entry to an associative list of pairs (key, integer)
  def add_entry[A](key :A,value :Int,li :List[(A, Int)]): List[(A, Int)] =  {
    // Adds value to an existing count instead of replacing it; an unseen key is appended.
    if (li.isEmpty) List((key, value))
    else if (key == li.head._1) (key, value + li.head._2) :: li.tail
    else li.head :: add_entry(key, value, li.tail)
  }

  // Consumes the iterator while comparing and is true only when both run out together after equal
  // elements, so a longer iterator or a mismatch gives false.
  def sameElems[A](list: List[A], iter: Iterator[A]): Boolean = {
    var rest = list
    while (!rest.isEmpty && !iter.isEmpty && rest.head == iter.next())
      rest = rest.tail
    rest.isEmpty && iter.isEmpty
  }

  @annotation.tailrec
  def merge_entries[A](x :List[(A, Int)],y :List[(A, Int)]): List[(A, Int)] =  {
    if (x.isEmpty) y
    else  merge_entries(x.tail, add_entry(x.head._1,x.head._2,y))
  }

  @annotation.tailrec
  def union_assoclists[A, B](x :List[(A, List[B])],y :List[(A,
							    List[B])]): List[(A,
								      List[B])] =  {
    if (x.isEmpty) y
    else union_assoclists(x.tail, union_to_entry(x.head._1, x.head._2, y))
  }

  def join_duplicates_assoclist[A, B](li: List[(A, B)]): List[(A, List[B])] =
  {
    // Groups values by key: each pair becomes a one-element list, and union_assoclists joins the
    // lists of equal keys.
    union_assoclists(li.map(x => (x._1, List(x._2))), Nil)
  }

  def divide_assoclist_values[A, B](li: List[(A, List[B])]): List[(A, B)] = {
    // Flattens back to pairs: List((a, List(1,2))) gives List((a,1), (a,2)).
    li.flatMap(kv => kv._2.map(v => (kv._1, v)))
  }

  // Inverts the relation: for List((a, List(x,y)), (b, List(x))), x is mapped to a and b, and y to
  // a.
  def resort_pairs[A, B](x :List[(A, List[B])]): List[(B, List[A])] =  {
    if (x.isEmpty) Nil
    else  union_assoclists(x.head._2.map(y => (y, List(x.head._1))),
			   resort_pairs(x.tail))
  }

  // Keeps input order in both parts, but recursion depth equals the list length.
  def split_on_predicate[A](fun:A=>Boolean,li:List[A]): (List[A], List[A]) = {
    if (li.isEmpty) (Nil, Nil)
    else {
      val res = split_on_predicate(fun,li.tail)
      val elem = li.head
      if (fun(elem)) (elem :: res._1, res._2)
      else (res._1, elem :: res._2)
    }
  }

  // Builds every choice of one element per inner list, with the first list varying fastest:
  // List(List(1,2), List(3)) gives List(List(1,3), List(2,3)). Any empty inner list makes the
  // result empty.
  def crossproduct[A](lili: List[List[A]]): List[List[A]] = {
    if (lili.isEmpty) List(Nil)
    else {val cp = crossproduct(lili.tail)
	  cp.flatMap(li => lili.head.map(x => x :: li))}
  }

  @annotation.tailrec
  def get_rows_h[A](n: Int, r: Int, li: List[A],
		    res: List[List[A]]): List[List[A]] = {
    if (li.isEmpty) res
    else {
      // n cycles through 1..r, and set stores the extended row res(n-1) back into the result.
      get_rows_h(if (n == r) 1 else n+1, r, li.tail,
		 set(n, res(n-1) :+ li.head, res))

    }
  }

  // Distribute the elements of "li" round-robin into lists, so that
  // no list gets more than "cs" elements
  def get_rows[A](cs: Int, li: List[A]): List[List[A]] = {
    // r is n/cs rounded up, which keeps every row at or below cs. For 7 elements and cs = 3, r = 3
    // and the rows are List(1,4,7), List(2,5), List(3,6). cs must be positive, and an empty list
    // yields Nil.
    val n = li.length
    val fr = n/cs
    val rr = n - fr*cs    // remaining elements
    val r =    // number of resulting lists
      if (0 == rr) fr
      else fr + 1
    get_rows_h(1, r, li, mk_list(r, Nil))
  }

  // Pair every element of "li" with "p" extended by its position
  def add_counts[A](li: List[A], p: List[Int]): List[(A, List[Int])] = {
    // add_counts(List(a,b), List(7)) = List((a, List(7,1)), (b, List(7,2))).
    val l = li.length
    val nos = List.range(1, l+1)
    Map2((a: A, n: Int) => (a, p :+ n) , li, nos)
  }

// helper function for "find_and_remove"
  @annotation.tailrec
  def find_and_remove_h[A](fun :A => Boolean, befli :List[A],
			   afli :List[A]):(A, List[A]) =  {
    // befli collects skipped elements in reverse and is reversed back, so the rest of the list
    // keeps its original order.
    if (afli.isEmpty) throw fail
    else if (fun(afli.head)) (afli.head, befli.reverse ::: afli.tail)
    else find_and_remove_h(fun, afli.head :: befli, afli.tail)
  }

// try to apply "fun" to each element of "li", remove first element for which
// it succeeds,
// fail if "fun" fails for all elements
// Result: the element, and the new list
  def find_and_remove[A](fun :A => Boolean,li :List[A]): (A, List[A]) =  {
    find_and_remove_h(fun, Nil, li)
  }

  @annotation.tailrec
  def transusersof[A](resli :List[A],alist :List[(A, List[A])]): List[A] =
  {
    // Takes each entry whose list meets resli as a new user, and keeps only the untouched entries
    // for the next round, so alist shrinks until no new users appear. The result includes the
    // starting resli.
    val (newelems, newalist) =
      PartitionMap((x :(A, List[A])) => if (disjoint(x._2, resli)) None
				      else Some(x._1),
		    alist)
    if (newelems.isEmpty) resli
    else transusersof(detunion(resli, newelems), newalist)
  }

  // eventuell kann man bei transuses die schon entfernten Elemente von alist
  // weglassen, daher eigene Funktion:
  @annotation.tailrec
  def transuses[A](resli :List[A],alist :List[(A, List[A])]): List[A] =  {
    // Adds the lists of entries whose keys are already in resli, and stops at the fixpoint when
    // set_equal finds no growth.
    val (newelems, newalist) =
      PartitionMap((x :(A, List[A])) => if (resli.contains(x._1)) Some(x._2)
				      else None,
		    alist)
    val new1 = mk_union(resli :: newelems)
    if (set_equal(resli, new1)) resli
    else transuses(new1, newalist)
  }

  @annotation.tailrec
  def dependinglisth[A](todos :List[(A, List[A])],done :List[A]): List[A] =  {
    if (todos.isEmpty) done
    else {
      // Picks the first entry whose dependencies are all in done. If none qualifies, for example
      // on a cycle or on a dependency that is never a key, find_and_remove throws fail.
      val res = find_and_remove((x :(A, List[A])) => subsetp(x._2, done),
				todos)
      // done is prepended, so in the result each element comes before the elements it depends on.
      dependinglisth(res._2, res._1._1 :: done)
    }
  }

  // Result: first elements of "alist" do not depend on later elements
  def dependinglist[A](alist :List[(A, List[A])]): List[A] =  {
    dependinglisth(alist,Nil)
  }

  def dependinglist_on[A](onli :List[A],
			  alist :List[(A, List[A])]): List[A] =  {
    // Restricts the graph to users of onli, drops every other entry via the failing branch, and
    // cuts each remaining dependency list down to those users before ordering.
    val us = transusersof(onli, alist)
    dependinglist(mapremove((x :(A, List[A])) => if (us.contains(x._1))
						   (x._1,
						    detintersection(x._2,
								    us))
						 else throw fail,
			     alist))
  }

  // Divide list into sublists of elements that are "equivalent" according
  // to the given function.
  def bagify[A](test_fun: (A, A) => Boolean, li: List[A]): List[List[A]] = {
    if (li.isEmpty) Nil
    else {
      if (li.tail.isEmpty) List(List(li.head))
      else {
	// Each entry is tested against the element just before it, not against its group's first, and
	// ends that group when the test fails: with ==, List(1,1,2,1) gives List(List(1,1), List(2),
	// List(1)).
	li.tail.foldLeft(List(List(li.head)), li.head)((res, entry) => {
	  if (test_fun(res._2, entry)) ((res._1.head :+ entry) :: res._1.tail, entry)
	  else (List(entry) :: res._1, entry)})._1.reverse
      }
    }
  }

  @annotation.tailrec
  def bagify_assoclist_h[A, B](ps: List[(A, B)], res: List[(A, List[B])]):
      List[(A, List[B])] =
  {
    if (ps.isEmpty) res
    else bagify_assoclist_h(ps.tail, add_to_entry(ps.head._1, ps.head._2, res))
  }

  // Keys keep their first-appearance order, but add_to_entry prepends, so values run newest first:
  // List((a,1), (b,2), (a,3)) gives List((a, List(3,1)), (b, List(2))).
  def bagify_assoclist[A, B](ps: List[(A, B)]): List[(A, List[B])] = {
    bagify_assoclist_h(ps, Nil)
  }

  @annotation.tailrec
  def compute_connected_components_h[A, B](node: A, todos: List[B], done: List[B], depp: (A, B) => Boolean, unite: (A, B) => A): (A, List[B]) = {
    if (todos.isEmpty) (node, done)
    else {
      if (depp(node, todos.head))
	compute_connected_components_h(unite(node, todos.head), done ::: todos.tail, Nil, depp, unite)
      else
	compute_connected_components_h(node, todos.tail, todos.head :: done, depp, unite)

    }
  }

  // depp(node, todo) = true if "todo" depends on "node"
  // unite(node, todo) = new node, should be the same for "node o
  // todo" and "todo o node"
  // Result: one element for each connected subgraph
  @annotation.tailrec
  def compute_connected_components[A](todos: List[A], done: List[A], depp: (A, A) => Boolean, unite: (A, A) => A): List[A] = {
    if (todos.isEmpty) done
    else {
      val res = compute_connected_components_h(todos.head, todos.tail, Nil, depp, unite)
      compute_connected_components(res._2, res._1 :: done, depp, unite)
    }
  }

  // This is Tarjan's algorithm
  def depthfirst_sccs[A](gra0: List[(A, List[A])]): List[List[A]] = {
    import scala.collection.mutable.HashMap
    // Building the HashMap from the pairs means a repeated node key keeps its last successor list.
    depthfirst_sccs_ht(HashMap(gra0: _*))
  }

  // more imperative
  def depthfirst_sccs_new[A:ClassTag](gra0: List[(A, List[A])]): List[List[A]] = {
    val zz = gra0.map(_._1)
    zz.toArray
    // Maps each successor to its array index, so all searching works on Int indices into nodear.
    val nodear = gra0.map(_._1).toArray
    val succar = gra0.map(_._2.map(succ => nodear.indexOf(succ))).toArray
    val ixsccs = depthfirst_sccs_ar(succar)
    ixsccs.map(scc => scc.map(i => nodear(i)))
  }

  def depthfirst_sccs_ar(succar: Array[List[Int]]): List[List[Int]] = {
    // Tarjan state per node index: dfnumsar is the visit number, lowlinksar the smallest visit
    // number reachable through the DFS tree and back edges, and inStack marks nodes that are still
    // open.
    var visited = Array.fill(succar.length)(false)
    var dfnumsar = Array.fill(succar.length)(-1)
    var lowlinksar = Array.fill(succar.length)(-1)
    var count = 0
    var sccs: List[List[Int]] = Nil
    var stack = collection.mutable.ArrayBuffer[Int]()
    var inStack = Array.fill(succar.length)(false)
    def searchc(v: Int): Unit = {
      stack = stack :+ v
      inStack(v) = true
      lowlinksar(v) = count
      dfnumsar(v) = count
      count = count + 1
      search_succs(v, succar(v))
      // A node whose lowlink equals its own number is the root of an SCC, which is everything from
      // it to the top of the stack.
      if (dfnumsar(v) == lowlinksar(v)) {
	val stpos = stack.indexOf(v)
	val (reststack, newscc) = stack.splitAt(stpos)
	newscc.foreach(inStack(_) = false)
	stack = reststack
	// Prepending after completion puts each SCC before every SCC reachable from it.
	sccs = newscc.toList :: sccs
      }
    }
    def search_succs(v: Int, ws: List[Int]): Unit = {
      for (w <- ws)
	if (! visited(w)) {
	  visited(w) = true
	  searchc(w)
	  lowlinksar(v) = min(lowlinksar(v), lowlinksar(w))
	}
	else {
	  // A visited node off the stack lies in an SCC that is already finished, so it must not lower
	  // v's lowlink.
	  if (inStack(w)) {
	    lowlinksar(v) = min(lowlinksar(v), lowlinksar(w))
	  }
	}
    }

    // Restarts the search from every unvisited index, so nodes that are unreachable from earlier
    // roots are still covered.
    for (n <- 0 until succar.length) {
      if (! visited(n)) {
	visited(n) = true
	searchc(n)
      }
    }
    sccs
  }

  def depthfirst_sccs_ht[A](gra :scala.collection.mutable.HashMap[A,List[A]]): List[List[A]] = {
    var todos: List[A] = gra.keys.toList
    var done: List[A] = Nil
    var sccs: List[List[A]] = Nil
    var stack: List[A] = Nil
    var dfnums: List[Int] = Nil
    var lowlinks: List[Int] = Nil
    def searchc(v: A): Unit = {
      // done grows by one per visit, so its length before prepending is the visit number. dfnums
      // and lowlinks are prepended alongside done, so all three share indices.
      val count = done.length
      done = v :: done
      stack = v :: stack
      dfnums = count :: dfnums
      lowlinks = count :: lowlinks
      for (w <- gra(v)) {
	if (todos.contains(w)) {
	  todos = remove_equal_once(w, todos)
	  searchc(w)
	  // Indices are re-read after the recursive call because every visit prepends to done and
	  // shifts the position of v.
	  val vpos = done.indexOf(v)
	  val wpos = done.indexOf(w)
	  lowlinks = lowlinks.updated(vpos, min(lowlinks(vpos),
						 lowlinks(wpos)))
	}
	else {
	  if (stack.contains(w)) {
	    val vpos = done.indexOf(v)
	    val wpos = done.indexOf(w)
	    lowlinks = lowlinks.updated(vpos, min(lowlinks(vpos),
						   lowlinks(wpos)))
	  }
	}
      }
      val vpos = done.indexOf(v)
      if (dfnums(vpos) == lowlinks(vpos)) {
	/**
	 * The stack is prepended, so the SCC is every element above v plus v itself, with v last.
	 */
	val stpos = stack.indexOf(v) + 1
	val (newscc, reststack) = stack.splitAt(stpos)
	sccs = newscc :: sccs
	stack = reststack
      }
      ()
    }
    while (! todos.isEmpty) {
      val v = todos.head
      todos = todos.tail
      searchc(v)
    }
    sccs
  }

}
