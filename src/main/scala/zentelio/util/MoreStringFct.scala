package zentelio.util

import scala.io.Source
import Basicfuns.{fail, orl}
import StringFct.{charmember, substring}
import Primitive.posfail

object MoreStringFct {

		/* translation of symbols to alphanumeric (ASCII) strings */
		def sym_name(sym: Symbol) = string_to_asciistring(sym.name.toLowerCase())

    /* produce variable name compatible with (C) programming languages */
  def opname_to_ascii(str: String, dotop: Boolean): String =
			// The whole-string cases are checked before str(0) is read; the empty check must stay
			// first because str(0) throws on "".
			if (str == "") ""
			else if (str == "\"\"") "emptystr"
      else if (str == "+1") "succ"  // this could be an identifier!!!
      else if (str == "-1") "pred"  // this could be an identifier!!!
  		else if (str == ".1") "dotfst"
    	else if (str == ".2") "dotsnd"
    	else if (str == "[]") "nil"
   		else if (str == "<=") "leq"
    	else str(0) match {
      	// Only a leading zero keeps the rest of the string, mapped char by char, e.g. "0+" gives
      	// "zeroadd".
      	case '0' => "zero" ++ (str.substring(1,str.length()) map opchar_to_asciistring).mkString
				case '1' => "one" 
				case '2' => "two" 
  			case '3' => "three" 
				case '4' => "four" 
				case '5' => "five" 
				case '6' => "six" 
				case '7' => "seven" 
				case '8' => "eight"
    		case '9' => "nine"
				// With dotop, names get a "dot" prefix, e.g. "+" gives "dotadd". A name already
				// starting with '.' is not prefixed again, since '.' itself maps to "dot".
				case _	 => if (dotop && str.head != '.') {
			      							val res = (str map opchar_to_asciistring).mkString
                    "dot" ++ res
			      						}
				  							else (str map opchar_to_asciistring).mkString
		}

  
  	/* translation of a string to an alphanumeric string */
  	/* additional alphanumeric strings are generated from symbols 
     * beginning with a digits! */
  def string_to_asciistring(str: String): String =
	    // Must stay before str(0), which throws on an empty string.
	    if (str == "") ""
			else if (str == "+1") "jsuc"
      else if (str == "-1") "jpre"
   		else if (str == "<=") "jle"
			else if (str == "PREDICATE") "jpredicate"
			else if (str == "CLAUSE") "jclause"
      else str(0) match {
	      // For example "0+" gives "jzerjadd".
	      case '0' => "jzer" ++ (str.substring(1,str.length()) map char_to_asciistring).mkString
  			case '1' => "jone" 
  			case '2' => "jtwo" 
  			case '3' => "jthr" 
  			case '4' => "jfou" 
  			case '5' => "jfiv" 
  			case '6' => "jsix" 
  			case '7' => "jsev" 
  			case '8' => "jeig"
  			case '9' => "jnin"
  			case _	 => (str map char_to_asciistring).mkString
			}

	/* translation of special symbols */
	def char_to_asciistring(ch: Char) = 
		// Every replacement here starts with 'j', and a literal 'j' becomes "jj" in the same
		// style. Characters not listed, including other letters and digits, pass through
		// unchanged.
		ch match {
   	case '!'  => "jfac"
		case '"'  => "jdq"
		case '#'  => "jsiz"
		case '$'  => "jdol"
		case '%'  => "jper"
   	case '&'  => "jcon"
		case '\'' => "jquo"
		case '*'  => "jmul"
		case '+'  => "jadd"
		case '-'  => "jsub"
		case '.'  => "jdot"
		case '/'  => "jsla"
		case '<'  => "jls"
		case '='  => "jeq"
		case '>'  => "jgr"
		case '?'  => "jque"
		case '@'  => "jemt"
  	case '['  => "jbro"
		case '\\' => "jbsl"
  	case ']'  => "jbrc"
		case '^'	=> "jexp"
		case '_'  => "jusc"
		case '`'  => "jbqu"
		case 'j'  => "jj"
  	case '{'  => "jcbo"
		case '|'  => "jdiv"
  	case '}'  => "jcbc"
		case '~'  => "jneg"
  	case '¬'  => "jnot"
    case '×'  => "jtim"
   	case 'Γ'  => "jbga" 
		case 'Δ'  => "jbde" 
   	case 'Λ'  => "jbla" 
		case 'Ξ'  => "jbxi" 
   	case 'Π'  => "jbpi" 
		case 'Σ'  => "jbsi" 
   	case 'Φ'  => "jbph"
		case 'Ψ'  => "jbps"
		case 'Ω'  => "jbom"
    case 'α'  => "jalp"
   	case 'β'  => "jbet"
   	case 'γ'  => "jgam"
   	case 'δ'  => "jdel"
   	case 'ε'  => "jeps"
   	case 'ζ'  => "jzet"
   	case 'η'  => "jeta"
   	case 'θ'  => "jthe"
   	case 'ι'  => "jiot"
   	case 'κ'  => "jkap"
   	case 'λ'  => "jlam"
   	case 'μ'  => "jmu"
   	case 'ν'  => "jnu"
   	case 'ξ'  => "jxi"
   	case 'π'  => "jpi"
   	case 'ρ'  => "jrho"
   	case 'σ'  => "jsig"
   	case 'τ'  => "jtau"
   	case 'φ'  => "jphi"
   	case 'χ'  => "jchi"
   	case 'ψ'  => "jpsi"
   	case 'ω'  => "jome"
    case '←'  => "jire" /* imprev */
   	case '↑'  => "jupa"
  	case '→'  => "jimp"
   	case '↓'  => "jdoa"
  	case '↔'  => "jeqv"
		case '⇐'	=> "jdra"
		case '⇒'	=> "jdlr" /* dlr */
		case '⇔'	=> "jlra"
  	case '∀'  => "jal"
  	case '∃'  => "jex"
    case '∅'  => "jemp"
    case '∈'  => "jin"
    case '∋'  => "jni"
    case '∞'  => "jinf"
    case '∥'  => "jpar"
    case '∧'  => "jand"
   	case '∨'  => "jor"
   	case '∩'  => "jis"
   	case '∪'  => "jun"
   	case '∫'  => "jint"
		case '≠'  => "jneq"
   	case '≡'  => "jcgr" /* congruent */
		case '≤'  => "jle"
		case '≥'  => "jge"
		case '≪'  => "jmls"
		case '≫'	=> "jmgr"
  	case '⊂'  => "jsub"
  	case '⊃'  => "jsup"
  	case '⊆'  => "jsbe"
  	case '⊇'  => "jspe"
		case '⊏'  => "jsql"
		case '⊐'	=> "jsqg"
  	case '⊑'  => "jlow"
  	case '⊒'  => "jhig"
  	case '⊓'  => "jlub"
  	case '⊔'  => "jglb"
  	case '⊕'  => "jopl"
   	case '⊖'  => "jomi"
  	case '⊗'  => "jomu"
  	case '⊘'  => "jodi"
   	case '⊙'  => "jodo"
   	case '⊤'  => "jtop" 
  	case '⊥'  => "jbot"
  	case '⊦'  => "jfol"
  	case '⊧'  => "jfos"
		case '⌈'	=> "jlce"
		case '⌉'	=> "jrce"
		case '⌊'	=> "jlfl"
		case '⌋'	=> "jrfl"
		case '⌜'	=> "jlqu"
		case '⌝'	=> "jrqu"
		case '□'  => "jbox"
		case '△'  => "jtri"
		case '◇'  => "jdia"
		case '○'  => "jcir"
		case '●'  => "jbul"
    case '⟦'  => "jldb"
   	case '⟧'  => "jrdb"
    case '⟨'  => "jdo"
   	case '⟩'  => "jdc"
		case '⦉'	=> "jsdo"
		case '⦊'  => "jsdc" /* end of translation of special symbols */
		case _    => ch.toString
  }

	/* translation of special symbols used in "sym_name" for names (of variables),
	 * instead of "char_to_asciistring", which is used for general strings */
  def opchar_to_asciistring(ch: Char) = 
		// Readable names without the 'j' prefix; 'j' is not escaped here, and ':' is mapped only
		// in this table.
		ch match {
   	case '!'  => "fac"           // factorial
		case '"'  => "dq"            // double quote
		case '#'  => "size"          // cardinality
		case '$'  => "dollar"        
		case '%'  => "perc" 
   	case '&'  => "con"
		case '\'' => "quo"
		case '*'  => "mul"
		case '+'  => "add"
		case '-'  => "sub"
		case '.'  => "dot"
		case '/'  => "sla"          // division
		case ':'	=> "col"
		case '<'  => "ls"
		case '='  => "eq"
		case '>'  => "gr"
		case '?'  => "que"
		case '@'  => "at"
  	case '['  => "bro"
		case '\\' => "bsl"
  	case ']'  => "brc"
		case '^'	=> "exp"
		case '_'  => "usc"				  // underscore
		case '`'  => "bquo"
  	case '{'  => "cbo"
		case '|'  => "div"
  	case '}'  => "cbc"
		case '~'  => "neg"
  	case '¬'  => "not"
    case '×'  => "tim"
   	case 'Γ'  => "bgamma" 
		case 'Δ'  => "bdelta" 
   	case 'Λ'  => "bla" 
		case 'Ξ'  => "bxi" 
   	case 'Π'  => "bpi" 
		case 'Σ'  => "bsi" 
   	case 'Φ'  => "bphi"
		case 'Ψ'  => "bps"
		case 'Ω'  => "bom"
    case 'α'  => "alpha"
   	case 'β'  => "beta"
   	case 'γ'  => "gamma"
   	case 'δ'  => "delta"
   	case 'ε'  => "epsilon"
   	case 'ζ'  => "zeta"
   	case 'η'  => "eta"
   	case 'θ'  => "theta"
   	case 'ι'  => "iota"
   	case 'κ'  => "kappa"
   	case 'λ'  => "lambda"
   	case 'μ'  => "mu"
   	case 'ν'  => "nu"
   	case 'ξ'  => "xi"
   	case 'π'  => "pi"
   	case 'ρ'  => "rho"
   	case 'σ'  => "sigma"
   	case 'τ'  => "tau"
   	case 'φ'  => "phi"
   	case 'χ'  => "chi"
   	case 'ψ'  => "psi"
   	case 'ω'  => "omega"
    case '←'  => "imprev"
   	case '↑'  => "uparrow"
  	case '→'  => "imp"
   	case '↓'  => "dnarrow"
  	case '↔'  => "equiv"
		case '⇐'	=> "dra"
		case '⇒'	=> "dlr"
		case '⇔'	=> "lra"
  	case '∀'  => "all"
  	case '∃'  => "ex"
    case '∅'  => "emptyset"      // empty set
    case '∈'  => "in"
    case '∋'  => "ni"
    case '∞'  => "infty"
    case '∥'  => "par"
    case '∧'  => "and"
   	case '∨'  => "or"
   	case '∩'  => "is"
   	case '∪'  => "un"
   	case '∫'  => "integ"
		case '≠'  => "neq"
   	case '≡'  => "congr"
		case '≤'  => "le"
		case '≥'  => "ge"
		case '≪'  => "mls"
		case '≫'	=> "mgr"
  	case '⊂'  => "sub"           // proper subset
  	case '⊃'  => "sup"
  	case '⊆'  => "subeq"         // subset
  	case '⊇'  => "supeq"
		case '⊏'  => "sql"
		case '⊐'	=> "sqg"
  	case '⊑'  => "low"
  	case '⊒'  => "hig"
  	case '⊓'  => "lub"
  	case '⊔'  => "glb"
  	case '⊕'  => "opls"
   	case '⊖'  => "omin"
  	case '⊗'  => "omul"
  	case '⊘'  => "odib"
   	case '⊙'  => "odot"
   	case '⊤'  => "top" 
  	case '⊥'  => "bot"
  	case '⊦'  => "fol"
  	case '⊧'  => "fos"
		case '⌈'	=> "lceil"
		case '⌉'	=> "rceil"
		case '⌊'	=> "lfloor"
		case '⌋'	=> "rfloor"
		case '⌜'	=> "lqui"
		case '⌝'	=> "rqui"
		case '□'  => "box"				   // square 
		case '△'  => "tri"
		case '◇'  => "dia"					 // diamond 
		case '○'  => "circ"
		case '●'  => "bul"
    case '⟦'  => "lsem" 			   // semantic 
   	case '⟧'  => "rsem"
    case '⟨'  => "diao"   				 // diamond 
   	case '⟩'  => "diac"
		case '⦉'	=> "sdo"            // semantically distinct  
		case '⦊'  => "sdiac"
		case _    => ch.toString
  }

  /** removes the postfix from the string iff str ends with posfix, otherwise printfail */
  def string_prefix(str: String, postfix: String): String = 
    if (str.endsWith(postfix)) substring(str,1,str.length()-postfix.length)
  	else fail
 
  /** removes the prefix from the string iff str start with prefix, otherwise printfail */
  def string_postfix(str: String, prefix: String) : String =
    if (str.startsWith(prefix)) substring(str,1+prefix.length(), str.length())
    else fail

  def escape_dq(str: String): String = str.replace("\"", "\u0080")

  def escape_lsgt_really(str: String) = 
		// The ampersand must be replaced first; done later, it would turn the "&lt;", "&gt;" and
		// "&#35;" just produced into "&amp;lt;" and so on.
		str 	.replace("&", "&amp;")
    	.replace("<", "&lt;")
    	.replace(">", "&gt;")
    	.replace("⦉","⟪").replace("⦊","⟫") 
    	.replace("#","&#35;")

	def escape_lsgt(str: String) =
 		// Returns str itself when none of the characters replaced by escape_lsgt_really occurs, so
 		// a character added there must also be tested here.
 		if (str.indexOf("<") == -1 && str.indexOf(">") == -1 
   	&&  str.indexOf("&") == -1 
		&&  str.indexOf("⦉") == -1 && str.indexOf("⦊") == -1
    &&  str.indexOf("#") == -1) str else escape_lsgt_really(str)


/* an ordering on chars and strings */

  def sigcharless(c1: Char, c2: Char): Boolean =
    // Symbols come before digits and digits before letters; within one class char codes decide, so
    // 'Z' precedes 'a'. Only ASCII letters count as letters, so Greek letters sort with the
    // symbols.
    sigalphanumericp(c2) && !(sigalphanumericp(c1)) 
    ||	sigalphacharp(c2) && !(sigalphacharp(c1)) 
    || 	((sigalphacharp(c1) && sigalphacharp(c2)
      ||  digitcharp(c1) && digitcharp(c2)
      ||  !(sigalphanumericp(c1)) && !(sigalphanumericp(c2)))  
    && charless(c1,c2)) 
    
  def digitcharp(c : Char): Boolean =
       '0' <= c && c <= '9'
      
	def sigalphacharp(c: Char): Boolean = ('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z')
	
	def sigalphanumericp(c: Char): Boolean = digitcharp(c) || sigalphacharp(c)
	
	def charless(x: Char, y: Char): Boolean = x < y
	
	/** returns true if string x preceeds string y in the significance ordering */
	def sigstringless(x: String, y: String): Boolean = {
    // The first position where one char is sigcharless than the other decides; if one string is a
    // prefix of the other, the shorter comes first. Example: "a1" precedes "aa" because digits
    // precede letters.
    val len1 = x.length()
    val len2 = y.length()
      	(for {
					i <- 0 until 0 + Math.min(len1,len2)
					ch1 = x(i)
					ch2 = y(i)
        }
				yield	
					if (sigcharless(ch1,ch2)) Some(true) 
					else if (sigcharless(ch2,ch1)) Some(false) 
					else None).find(ob => !ob.isEmpty).flatten.getOrElse(len1 < len2)
	}

/**
 * dealing with strings that represent hexadecimal numbers
 */

  def hexstring_To_int(s:String): Int = {
    val len = s.length()-2 /* The first two characters are "0x" or "0X" */
    // The len test must come first: it keeps substring(1,2) from running on strings shorter than
    // three characters. The first two characters are always dropped before conversion.
    if (len <= 0 || ("0" != s.substring(0,1) || !("x" == s.substring(1,2) || "X" == s.substring(1,2))))
      fail
    else hexstring_To_inth(len,s.substring(2),1).toInt
  }
  
  /* The case distinction is to coerce a number from longint into bounded_int */
  def hexstring_To_boundedint(s:String): Int = {
    val len = s.length()-2 /* The first two characters are "0x" or "0X" */
    if (len <= 0 || ("0" != s.substring(0,1) || !("x" == s.substring(1,2) || "X" == s.substring(1,2))))
      fail
    else {
      val i = hexstring_To_inth(len,s.substring(2),1)
      // Values of 2^31 and above wrap into the negative range, e.g. 0xFFFFFFFF gives 4294967295 -
      // 4294967296 = -1 and 0x80000000 gives -2147483648.
      if (i < 2147483648l) i.toInt else (i - 4294967296l).toInt
    }
  }

  /** takes an integer l as string s and an integer pos pointing the end of the string 
  to calculate the value l in decimal respresentation. */
  def hexstring_To_inth(pos:Int, s:String, multi:Long): Long = {
    if (0 == pos) 0 else multi * hexval2int(s.substring(pos - 1,pos)) 
    + hexstring_To_inth(pos - 1, s, 16 * multi)
  }
  
  /** returns the integer value of an hexadecimal number 
   * (represented by the string "s" consisting of only one digit) */
  def hexval2int(s:String): Int = 
    orl(posfail(s, List("0","1","2","3","4","5","6","7","8","9","a","b","c","d","e","f")) - 1,
        posfail(s, List("A","B","C","D","E","F")) + 9)

	/** returns the number of lines of a string */
  def number_of_lines(str: String): Int = {
    // Counting starts at one, so "" has one line and "a\n" has two.
    var cnt = 1 // Current count
    for (i <- 0 until str.length()) {
      if (str(i) == '\n') cnt = cnt + 1
    }
    cnt
  }

  /** gets rid of double spaces in a string */
	def junk_spaces(str: String) = str.replace("  "," ")

	/** counts the number of occurrences of a given char "c" in a string "str" starting at position "pos" */
	def charcount(c: Char, str: String, pos: Int): Int = {
	  val len = str.length()
    var res = 0
    // A pos at or past the end gives 0; a negative pos throws when str(pos) is read.
    for (i <- pos until len) if (str(i) == c) res = res + 1
    res
  }

  /** computes line, position in line and the line for the character at position pos in the string str */
	def charposition2line(pos0: Int, str: String): (Int, Int, String) = {
    	// An empty string or a negative position gives (0, 0, ""); a position past the end is
    	// moved to the last character.
    	if (str == "" || pos0 < 0) (0, 0, "") else {
      	val pos = if (str.length() <= pos0) str.length() - 1 else pos0
				val start = str.lastIndexOf('\n',pos)
      	val end = str.indexOf('\n',pos)
      	val lines = 1 + charcount('\n',str,0) - charcount('\n',str,pos)
      	val offset = if (start != -1) pos - start else pos
      	val line =
					if (start != -1)
  	    		if (end != -1) str.substring(start, end) else str.substring(start)
 					else
 	    			if (end != -1) str.substring(0, end) else str
      	(lines,offset,line)
    	}
  }

  /** gets the substring of str from line first to line last */
  def get_stringlines(first: Int, last: Int, str: String): String = {
  	val lines = charcount('\n',str,0)
    // Line numbers are 1-based; a first of zero or below means from the start of str.
    val s = if (first <= 0) 1 else first
    // e is one past the last line wanted, so ep lands on the newline ending line last, and that
    // newline is left out.
    val e = 1 + (if (0 == last || last > lines ) lines else last)
    var c = 1
    var sp = if (s == 1) 0 else -1
    var ep = -1
    var p = str.indexOf('\n')
    while (p != -1) {
   	  c = c + 1
      if (c == s)  {
	      sp = 1+p
      }
      if (c == e)  {
				ep = p
     		p = -1
    	}
      else p = str.indexOf('\n',p+1)
    }
    // sp stays -1, giving "", when str has fewer than first lines.
    if (sp == -1) "" else if (ep != -1) str.substring(sp, ep) else str.substring(sp)
  } 

/* position of any character out of a string in another string */
  def string_position(str1: String, str2: String): Int = {
    // Positions are 1-based and 0 means not found; a one-character str1 uses indexOf, whose -1
    // becomes 0.
    val len1 = str1.length()
    if (0 == len1) {
      throw Typeerror(List("the characters to search for in string_position cannot be empty!"))
    }
    else if (1 == len1) 
      return 1+str2.indexOf(str1)
    else {
      val len2 = str2.length()
      var i = 0
      while (i < len2) {
        if (charmember(str2(i),str1)) return i+1
        i = i + 1
      }
    }
    0
  }
  
/* position of any character out of a string in another string from the end */
  def string_position_from_end(str1: String, str2: String): Int = {
    // Same contract as string_position, but gives the 1-based position of the last matching
    // character.
    val len1 = str1.length()
    if (0 == len1) {
      throw Typeerror(List("the characters to search for in string_position_from_end cannot be empty!"))
    }
    else if (1 == len1) 
      return 1+str2.lastIndexOf(str1)
    else {
      var i = str2.length()
      while (i > 0) {
        i = i - 1
        if (charmember(str2(i),str1)) return i+1
      }
    }
    0
  }

/* split a string in parts that end with a character out of a string described by "where" */

  def split_string_at(str: String, where_as_str: String): List[String] = 
    if (where_as_str.length() == 1) divide_string(str,where_as_str(0))
  	else {
      throw Typeerror(List("divide string in string_split_at must contain one character"))
    }

/* divide a string using a special character */
  def divide_string(str: String, c: Char): List[String] = {
    // The separator stays at the start of the piece that follows it, e.g. "a,b,c" on ',' gives
    // "a", ",b", ",c". An empty string gives one empty piece, and a leading separator gives an
    // empty first piece.
    var pos = 0
    var nextpos = str.indexOf(c)
    var resli = List[String]()
    while (nextpos != -1) {
      resli = str.substring(pos,nextpos)::resli
      pos = nextpos
      nextpos = str.indexOf(c,pos+1)
    }
    resli = str.substring(pos)::resli
    return resli.reverse
  }
  
  def split_string_omit_at(str: String, where_as_str: String): List[String] = 
    if (where_as_str.length() == 1) str.split(java.util.regex.Pattern.quote(where_as_str), -1).toList
  	else {
      throw Typeerror(List("divide string in string_split_at must contain one character"))
    }

/* split a string in parts that end with a character out of a string described by "where" */
  
  def split_string(str: String, where: String): List[String] =
		if (1 == where.length()) split_string_at(str,where)
  	else {
      val pos = string_position(where,str)
    	if (pos == 0) List(str)
    	else {
      	val str1 = substring(str,1,pos-1)
      	val betstr = substring(str,pos,pos)
      	val reststr = substring(str,1+pos,str.length())
      	val res = split_string(reststr,where)
      	// Each piece after the first starts with the separator before it, e.g. "a+b-c" with where
      	// "+-" gives "a", "+b", "-c".
      	val res1 = (if (res.head.startsWith(where)) (betstr::res) else ((betstr++(res.head))::res.tail))
      	if (str1 == "") res1 else str1::res1
    	}
  	}

/** split a string at characters "where" and omits the character itself */  
  def split_string_omit(str: String, where: String): List[String] =
		if (1 == where.length()) split_string_omit_at(str,where)
  	else {
			// Separators are dropped, and two adjacent separators give an empty piece: "a++b" with
			// where "+-" gives "a", "", "b".
			val pos = string_position(where,str) 
    	if (pos == 0) 
    		List(str)
    	else substring(str,1,pos-1) 
    		   ::	split_string_omit(substring(str,1+pos,str.length()),where)
  	}
   
  def split_string_into_lines(str: String): List[String] = 
  	split_string_omit_at(str,"\n")

/* divide a string using a special character - omitting multiple occurrences of char */
  def divide_string_omit(str: String, c: Char): List[String] = {
    // Empty pieces are dropped, so runs of c and a leading or trailing c add nothing: "  a  b " on
    // ' ' gives "a", "b", and "" gives an empty list.
    var pos = 0
    var nextpos = str.indexOf(c)
    var resli = List[String]()
    while (nextpos != -1) {
			if(nextpos != pos) resli = str.substring(pos,nextpos)::resli
  	  pos = nextpos+1
    	nextpos = str.indexOf(c,pos)
  	}
  	if (pos != str.length()) resli = str.substring(pos)::resli
  	return resli.reverse
	}
  
  // Line terminators are not kept, and a trailing newline adds no empty last line, unlike
  // number_of_lines.
  def divide_string_into_lines(str: String) = Source.fromString(str).getLines().toList

  // Tokens are separated by any mix of spaces and tabs; the result never holds an empty string.
  def divide_line_into_tokens(str: String) = 
		divide_string_omit(str,' ').flatMap(divide_string_omit(_,'\t')).filterNot(_.isEmpty)
  
/* replaces pattern in a string */
  def replace_stringx(str1: String, str2: String, str3: String) = str3.replace(str1,str2)
  
/* convert an integer into a char */
  def int_To_char(n: Int): String = n.toChar.toString
  
/* convert a char into an integer */
  def char_To_int(c: String): Int = c.charAt(0).toInt
  
/* convert a string into a number */
  def string_to_int(str: String): Int = java.lang.Integer.parseInt(str)
  
/**
  this "weird" formalization gets rid of spaces that come with the string representation of (Maude) terms
*/
	val no_backslash_list = List("and","or","not","all","ex","|-","->","<->"," \\< "," \\> ")
  
	def backslash_or_empty(entry: String, prevchar: Char, nextchar: Char): String =
		// The entries " \< " and " \> " always give ""; otherwise a backslash is returned only
		// when both neighbours are among space, parentheses, backslash, comma, semicolon and
		// brackets and the entry is not in no_backslash_list.
		if (entry == " \\< ") "" else if (entry == " \\> ") ""
		else	if (charmember(prevchar," ()\\,;[]") && charmember(nextchar," ()\\,;[]") 
      &&  !(no_backslash_list.contains(entry))) "\\" else ""

  // str must not be empty, since str(0) throws; the length test guards str(1). ".5" and "-3" count
  // as numbers, "-" and "." alone do not.
  def maybe_a_number(str: String) = {
    val fchar = str(0)
    charmember(fchar,"0123456789") 
		|| charmember(fchar,"+-.") && str.length() != 1 && charmember(str(1),"0123456789")
  }

	/**
	 * Reads a space-separated sequence of double-quoted strings from the end, e.g. "\"a\" \"b\""
	 * gives List("a", "b"); any malformed input gives an empty list, and "\"\"" gives List("").
	 */
	def stringsstring_to_stringlist(str0: String): List[String] = {
  	var len = str0.length()
  	var str = str0
  	var strlist = List[String]()
  	while (str != "") {
    	if (len < 2) return List()
    	val startpos = str.lastIndexOf('"',len-2)
    	if (startpos == -1 || str(len - 1) != '"' 
   		|| startpos == 1 || startpos + 1 >= len 
    	||  (startpos != 0 && str(startpos - 1) != ' ')) 
      	return List()
    	strlist = str.substring(startpos + 1, len - 1)::strlist
    	// len stays equal to str.length(): cutting at startpos-1 drops the opening quote and the
    	// single space before it.
    	str = if (startpos == 0) "" else str.substring(0, startpos - 1)
    	len = startpos - 1
  	}
  	strlist
	}
}
