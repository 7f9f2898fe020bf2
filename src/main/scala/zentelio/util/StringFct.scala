/*
 * Collects string helpers for the rest of the program: a table of named symbols with lookup maps,
 * conversion of backslash names to Unicode characters, trimming and filtering, 1-based substring
 * and position functions, orderings for identifiers and numbered labels, and list-joining helpers.
 * convert_asciis scans for backslashes and asks find_asciis, which goes through find_ascii and
 * find_ascii_entry, for the longest name from the table derived from kiv_symbol_table. kiv_to_utf8
 * instead maps single characters through kiv_to_utf8_map. sigstringLess builds on sigcharless, and
 * labelless builds on labelsplit. The object holds only immutable values, so calls need no
 * particular order.
 */
package zentelio.util

object StringFct {
  // (kivname, kivsymbol, unicode, utf8 string)
  val kiv_symbol_table : Array[(String,Char,Char,String)] = Array(
    ("circle",'¡','○',"○"),
    ("box",'¢','□',"□"),
    ("diamond",'£','◇',"◇"),
    ("models",'¤','⊧',"⊧"),
    ("follows",'¥','⊦',"⊦"),
    ("lsem",'¦','⟦',"⟦"),
    ("rsem",'§','⟧',"⟧"),
    ("le",'¨','≤',"≤"),
    ("ge",'©','≥',"≥"),
    ("subseteq",'Â','⊆',"⊆"),
    ("supseteq",'Ã','⊇',"⊇"),
    ("subset",'ª','⊂',"⊂"),
    ("supset",'«','⊃',"⊃"),
    ("leftarrow",'¬','←',"←"),
    ("implies",'\u00ad','→',"→"),
    ("uparrow",'®','↑',"↑"),
    ("downarrow",'¯','↓',"↓"),
    ("equivalent",'°','↔',"↔"),
    ("ni",'±','∋',"∋"),
    ("all",'³','∀',"∀"),
    ("exists",'´','∃',"∃"),
    ("not",'µ','¬',"¬"),
    ("union",'¶','∪',"∪"),
    ("intersection",'·','∩',"∩"),
    ("and",'¸','∧',"∧"),
    ("or",'¹','∨',"∨"),
    ("top",'º','⊤',"⊤"),
    ("bottom",'»','⊥',"⊥"),
    ("revsemimp",'¼','⇐',"⇐"),
    ("semimp",'½','⇒',"⇒"),
    ("integral",'¾','∫',"∫"),
    ("infinity",'¿','∞',"∞"),
    ("in",'²','∈',"∈"),
    ("lceil",'À','⌈',"⌈"),
    ("rceil",'Á','⌉',"⌉"),
    ("Delta",'Ä','Δ',"Δ"),
    ("congruent",'Å','≡',"≡"),
    ("Phi",'Æ','Φ',"Φ"),
    ("Gamma",'Ç','Γ',"Γ"),
    ("lfloor",'È','⌊',"⌊"),
    ("rfloor",'É','⌋',"⌋"),
    ("lsls",'Ê','≪',"≪"),
    ("grgr",'Ë','≫',"≫"),
    ("Lambda",'Ì','Λ',"Λ"),
    ("glb",'Í','⊓',"⊓"),
    ("lub",'Î','⊔',"⊔"),
    ("Omega",'Ï','Ω',"Ω"),
    ("Pi",'Ð','Π',"Π"),
    ("parallel",'Ñ','∥',"∥"),
    ("triangle",'Ò','△',"△"),
    ("Sigma",'Ó','Σ',"Σ"),
    ("times",'Ô','×',"×"),
    ("strongdiaopen",'Õ','⦉',"⦉"),
    ("lower",'Ö','⊑',"⊑"),
    ("higher",'×','⊒',"⊒"),
    ("Xi",'Ø','Ξ',"Ξ"),
    ("Psi",'Ù','Ψ',"Ψ"),
    ("semequiv",'Ú','⇔',"⇔"),
    ("diamondopen",'Û','⟨',"〈"),
    ("neq",'Ü','≠',"≠"),
    ("unequal",'Ü','≠',"≠"),
    ("diamondclose",'Ý','⟩',"〉"),
    ("sqless",'Þ','⊏',"⊏"),
    ("sqgreater",'ß','⊐',"⊐"),
    ("emptyset",'à','∅',"∅"),
    ("alpha",'á','α',"α"),
    ("beta",'â','β',"β"),
    ("chi",'ã','χ',"χ"),
    ("delta",'ä','δ',"δ"),
    ("epsilon",'å','ε',"ε"),
    ("phi",'æ','φ',"φ"),
    ("gamma",'ç','γ',"γ"),
    ("eta",'è','η',"η"),
    ("iota",'é','ι',"ι"),
    ("bullet",'ê','●',"●"),
    ("kappa",'ë','κ',"κ"),
    ("lambda",'ì','λ',"λ"),
    ("mu",'í','μ',"μ"),
    ("nu",'î','ν',"ν"),
    ("omega",'ï','ω',"ω"),
    ("pi",'ð','π',"π"),
    ("theta",'ñ','θ',"θ"),
    ("rho",'ò','ρ',"ρ"),
    ("sigma",'ó','σ',"σ"),
    ("tau",'ô','τ',"τ"),
    ("strongdiaclose",'õ','⦊',"⦊"),
    ("lquine",'ö','⌜',"⌜ "),
    ("rquine",'÷','⌝',"⌝ "),
    ("xi",'ø','ξ',"ξ"),
    ("psi",'ù','ψ',"ψ"),
    ("zeta",'ú','ζ',"ζ"),
    ("oplus",'û','⊕',"⊕"),
    ("ominus",'ü','⊖',"⊖"),
    ("otimes",'ý','⊗',"⊗"),
    ("odiv",'þ','⊘',"⊘"),
    ("odot",'ÿ','⊙',"⊙"))

  // maps each KIV symbol character to the first character of its utf8 string
  val kiv_to_utf8_map = (kiv_symbol_table map {case (_,x,_,y) => (x,y.charAt(0))}).toMap

  def princ_num_to_string(n:Int) : String = n.toString

  /**
   * Pairs each name with its third-column character as a one-character string; being a def, it is
   * rebuilt from kiv_symbol_table on every call.
   */
  def ascii_to_kiv_symbol_table = kiv_symbol_table.map ( {case (x,y,z,w) => (x,z.toString)} )

  /**
   * Replaces each character that is a key of kiv_to_utf8_map by the first character of its
   * fourth-column string and leaves others unchanged; rows sharing a symbol character, such as neq
   * and unequal, collapse into one key, the later row winning in toMap.
   */
  def kiv_to_utf8(str:String) : String = str.map (c => kiv_to_utf8_map.getOrElse(c,c))

  // finds an entry from the table that starts right after str(i)
  // on success, returns (entry,newi)

  def find_ascii_entry[T](i:Int, str:String,table:Array[(String,T)]) : Option[((String,T),Int)] = {
    // The name is matched from pos, the character after position i, and the returned index points
    // just past the matched name.
    val pos = 1 + i
    val len = str.length
    val tlen = table.length
    var res : Option[((String,T),Int)] = None
    var n = 0
    // The longest matching name wins, so the order of names sharing a prefix does not matter.
    while (n<tlen) {
      val el = table(n)._1
      val ln = el.length
      // The test i+ln < len keeps pos+ln within the string, so substring cannot go out of bounds;
      // ties on length keep the earlier row. Matching is by prefix only: in "\\lex" the entry "le"
      // matches and the returned index is 3.
      if (i+ln < len && (res.isEmpty || ln > res.get._1._1.length) &&
        el == str.substring(pos,pos+ln))
      {res = Some(table(n),pos+table(n)._1.length);}
      n = n+1}
    res}

  def find_ascii(i:Int, str:String,table:Array[(String,String)]) : Option[(String,Int)] = {
    val finde = find_ascii_entry(i,str,table)
    // Drops the name and returns only the replacement string with the index after the name.
    if (finde.isEmpty) {None}
    else {val ((x,y),n) = finde.get
          Some (y,n) }
  }

  def find_asciis(i:Int, str:String) : Option[(String,Int)] = {
    find_ascii(i,str,ascii_to_kiv_symbol_table)}

  def convert_asciis(str:String) : String = {
    // The working string grows or shrinks with each replacement, so len is refreshed each time.
    var resstr = str
    var len = resstr.length
    var i = 0
    while (i<len) {
      if (resstr.charAt(i)=='\\') {
        // A backslash with no matching name is kept as it is and the scan moves on.
        find_asciis(i,resstr) match {
          case Some ((newstr,newpos)) =>
            // The backslash and the name are both replaced, then i skips the inserted text so it
            // is not rescanned. Example: "a\\and b" becomes "a∧ b", with i moving from 1 to 2.
            resstr = resstr.substring(0,i) + newstr + resstr.substring(newpos,len)
            i = i + newstr.length
            len = resstr.length
          case None => i = i + 1 }}
      else
        i = i + 1
    }
    resstr
  }

  /**
   * "\\alpha" and "α" give the same Symbol, since names are converted first.
   */
  def mksym(x : String): Symbol = Symbol(convert_asciis(x))

  def printstacktrace() : String = {
    val sw = new java.io.StringWriter()
    // A fresh Throwable records the call stack at this point, including this method's own frame,
    // without anything being thrown.
    new Throwable().printStackTrace(new java.io.PrintWriter(sw))
    sw.toString}

  def charmember(ch:Char, str:String) = str.indexOf(ch.toInt) != -1

  def string_right_trim(trchars:String,str:String) : String = {
    var len = str.length - 1
    // Walks back while the last character is in trchars; a fully trimmed string leaves len at -1
    // and gives "". Example: (" \n", "ab \n") gives "ab".
    while (0<=len && charmember(str.charAt(len),trchars))
      len = len - 1
    str.substring(0,len+1)}

  def trim_final_digits(str:String) : String = {
    var len = str.length - 1
    // Only ASCII 0 to 9 count as digits: "lemma12" gives "lemma" and "123" gives "".
    while (0<=len && str.charAt(len) <= '9' && str.charAt(len)>='0')
      len = len - 1
    str.substring(0,len+1)}

  def split_at_final_digits(str:String) : (String,String) = {
    var len = str.length - 1
    while (0<=len && str.charAt(len) <= '9' && str.charAt(len)>='0')
      len = len - 1
    // Splits where the trailing digit run begins: "abc12" gives ("abc","12") and "abc" gives
    // ("abc","").
    str.splitAt(len+1)}

  def string_left_trim(trchars:String,str:String) : String = {
    val len = str.length
    var i = 0
    while (i<len && charmember(str.charAt(i),trchars))
      i = i + 1
    str.substring(i,len)}

  def delete_chars(str:String,todel:String) : String = {
    if (charmember('[',todel) ||
      charmember(']',todel) ||
      charmember('&',todel) ||
      charmember('^',todel))
      // Only a warning is printed and the replacement still runs; todel is placed inside a regex
      // character class, where these characters can alter the class.
      println("delete_chars cannot delete []^&")

    str.replaceAll("["+todel+"]","")
  }

  def keep_chars(str:String, tokeep:String) : String = {
    var i = 0
    var resstr = str
    var len = str.length
    while (i<len) {
      // After a removal the next character moves into position i, so i advances only over kept
      // characters. Example: ("a1b2","0123456789") gives "12".
      if (! charmember(resstr.charAt(i), tokeep)) {
        resstr = resstr.substring(0,i) + resstr.substring(i+1,len)
        len = len-1 }
      else
        i = i+1
    }
    resstr
  }

  // returns the concatenation of all string in li (in the given order)

  def concat(li:List[String]) : String = li.mkString

  def substring(obj:String, left:Int, right:Int) : String = {
    val len = obj.length()
    if (left<=right) {
      // Positions are 1-based and inclusive, with out-of-range bounds clipped: ("hello",2,4) gives
      // "ell", a left below 1 starts at the beginning, a right past the end runs to the end, and
      // left past the end or above right gives "".
      if (right<=len) if ((1<=left)) obj.substring(left-1,right) else if ((0<=right)) obj.substring(0,right) else ""
      else if ((1<=left)) {if (left<=len) obj.substring(left-1,len) else ""} else obj}
    else ""
  }

  def sigstringLess(x : String, y : String) : Boolean = {
    val len1 = x.length
    val len2 = y.length
    (0 until (len1 min len2)).iterator.map { i =>
      // The first index where sigcharless separates the characters decides; if one string is a
      // prefix of the other the shorter is less, and equal strings give false.
      if (sigcharless(x.charAt(i), y.charAt(i))) Some(true)
      else if (sigcharless(y.charAt(i), x.charAt(i))) Some(false)
      else None }.find(_.isDefined).flatten.getOrElse(len1 < len2)
  }

  def sigalphacharp(c:Char): Boolean = {
    ('a'<=c && c<='z') || ('A'<=c && c<='Z')
  }

  def sigalphanumericp(c:Char): Boolean = {
    digitcharp(c) || sigalphacharp(c) }

  def digitcharp(c:Char): Boolean = {
    '0'<=c && c<='9'
  }

  def charless(x:Char, y:Char): Boolean = {
    x < y
  }

  /**
   * Non-alphanumeric characters sort before digits, digits before ASCII letters, and within one
   * class the char code decides; the final && binds tighter than ||, so it applies only to the
   * same-class case. Example: '_' < '0' < '9' < 'A' < 'a'.
   */
  def sigcharless(c1: Char, c2: Char): Boolean = {
    (sigalphanumericp(c2) && !sigalphanumericp(c1)) ||
      (sigalphacharp(c2) && !sigalphacharp(c1)) ||
      ((sigalphacharp(c1) && sigalphacharp(c2)) ||
        (digitcharp(c1) && digitcharp(c2)) ||
        (!sigalphanumericp(c1) && !sigalphanumericp(c2))) && (charless(c1,c2))
  }

  def countchar(c:Char, str:String): Int = {
    var i = 0
    var cnt = 0
    val len = str.length
    while (i<len) {
      if (str.charAt(i) == c) cnt = cnt+1
      i = i+1 }
    cnt
  }

  def labelsplit(lbl:String): (String,Int,String) = {
    // Splits at the last digit run: "lemma12a" gives ("lemma",12,"a") and "x" gives ("x",-1,""). A
    // run beyond Int range makes toInt throw NumberFormatException.
    val ix = lbl.lastIndexWhere(c => digitcharp(c))
    if (ix==(-1)) (lbl,-1,"")
    else
    { val (lblnorest,rest) = lbl.splitAt(ix+1)
      val ix2 = lblnorest.lastIndexWhere (c => !digitcharp(c))
      val (base,no) = lblnorest.splitAt (ix2+1)
      (base,no.toInt,rest)}
  }

  def labelless(lbl1:String, lbl2:String) : Boolean = {
    val (base1,no1,rest1) = labelsplit(lbl1)
    val (base2,no2,rest2) = labelsplit(lbl2)
    labelless(base1,no1,rest1,base2,no2,rest2) }

  def labelless(base1:String, no1:Int, rest1:String,
                base2:String, no2:Int, rest2:String) : Boolean = {
    (base1<base2 ||
      (base1==base2 && (no1<no2 ||
        (no1==no2 && rest1<rest2))))
  }

  def concat_prefix_zeronum(pref:String,n:Int) : String =
    // Pads one-digit numbers with one zero: ("lem",5) gives "lem05" and ("lem",12) gives "lem12".
    concat(List(pref, if (n<10) "0" else "", princ_num_to_string(n)))

  def concat_prefix_minus_zeronum(pref:String,n:Int) : String =
    concat(List(pref, "-", if (n<10) "0" else "", princ_num_to_string(n)))

  def trim_lemmaname(s : String): String = {
    val l = s.length
    val str = trim_final_digits(s)
    val l1 = str.length
    // Strips a dash and digits only with at least two digits and a character before the dash:
    // "foo-05" gives "foo", while "foo-1" and "-12" stay unchanged.
    if (l > 1 + l1 && l1>1 && "-" == substring(str,l1,l1)) substring(str,1,l1 - 1)
    else s}

  def string_new_char(ch:String,n:Int) : String =  concat(ListFct.mk_list(n,ch))

  def revconcat(x : List[String]) = concat(x.reverse)

  def concat_between_h(between:String, strs : List[String]) : List[String] =
    // Puts between after every element but the last: ["a","b","c"] with "," gives
    // ["a",",","b",",","c"]; empty and one-element lists are returned as they are.
    if (strs.isEmpty) List()
    else if (strs.tail.isEmpty) strs
    else (strs.head :: between :: concat_between_h(between,strs.tail))

  // concatenates all strings in strs, with 'between' in between two elements
  def concat_between(between : String, strs : List[String]) : String =
    concat(concat_between_h(between,strs))

  def concat_if(between : String, strs : List[String]) : String =
    // Passes strs through Primitive.remove with the empty string before joining with between.
    concat_between(between,Primitive.remove("",strs))

  // concatenates all nonempty string in strs, with newline in between two elements
  def concat_with_newline(strs : List[String]) : String =
    concat_if("\n",strs)

  def concat_with_2newlines(strs : List[String]) : String =
    concat_if("\n\n",strs)

  def substring_position(substr : String, str : String) : Int =
    // Turns indexOf into a 1-based position, so 0 means not found and a match at the start gives
    // 1.
    1 + str.indexOf(substr)

  def string_count_substr(str : String,where : String) : Int = {
    val pos = substring_position(where,str)
    if (pos==0) 0
    else
      // Recurses on the text after each match, so matches do not overlap: ("abab","ab") gives 2
      // and ("aaa","aa") gives 1.
      1 + string_count_substr(StringFct.substring(str,pos+where.length,str.length),where) }

}
