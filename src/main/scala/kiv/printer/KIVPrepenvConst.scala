/*
 * Holds the fixed layout descriptors the printer uses to render specifications, temporal and
 * program formulas, contracts, proof-rule arguments and mappings as text. Each Printinfo pairs a
 * list of literal strings, read as text before, between and after the printed parts, with a
 * Printmodes number that picks the layout style, and a false flag that every Printinfo here
 * passes. List-shaped entries are built with gen_list_printinfo from an opening text, a separator,
 * a closing text and a mode instead. Most operators come in families: an ASCII form using
 * backslash escapes, an _x form with Unicode symbols, sometimes an _html form, and a b form
 * wrapped in parentheses.
 */
package kiv.printer
import zentelio.printer._
import zentelio.printer.Printmodes._

object KIVPrepenvConst 
{
/**
 * Unlike the rest, this is a strict val, so it is built as soon as the object is initialised;
 * every other entry except keyprintinfo is a lazy val, built once on first use. It frames a
 * keyword list between specification and end specification.
 */
val basicspecprintinfo = Printmodes.gen_list_printinfo("specification", "", "end specification", Printmodes.keylist2_print_no) 

/**
 * With three strings the layout has two parts, e.g. [p] f: "[" opens, "] " closes the first part,
 * and the empty last string adds nothing after the second. The space in "] " keeps the second part
 * apart from the bracket.
 */
lazy val boxprintinfo = Printinfo(List("[", "] ", ""), false, Printmodes.boxdia_print_no)
/**
 * ASCII angle brackets are written as \< and \>, doubled in the literal because Scala needs the
 * backslash escaped; diaprintinfo_x draws the same two-part shape with ⟨ and ⟩.
 */
lazy val diaprintinfo = Printinfo(List("\\< ", " \\> ", ""), false, Printmodes.boxdia_print_no)

  lazy val diaprintinfo_x = Printinfo(List("⟨","⟩ ", ""), false, Printmodes.boxdia_print_no)
  // The bracket pairs here (\<| \|>, ⦉ ⦊ and ⟪ ⟫) reappear inside the total contract layouts
  // further down, so a change to one should be mirrored there.
  lazy val sdiaprintinfo = Printinfo(List("\\<| "," \\|> ", ""), false, Printmodes.boxdia_print_no)
  lazy val sdiaprintinfo_x = Printinfo(List("⦉","⦊ ", ""), false, Printmodes.boxdia_print_no)
   lazy val sdiaprintinfo_html= Printinfo(List("⟪", "⟫ ", ""), false, Printmodes.boxdia_print_no)
  // Seven strings give six parts: "[: " opens, " | " follows the first part, commas come next, and
  // "] " precedes the last. The abbreviated form writes "..." for the elided parts and so expects
  // only two.
  lazy val rgboxprintinfo = Printinfo(List("[: "," | ", ", ", ", ", ", ", "] ", ""), false, Printmodes.normal_print_no)
  lazy val rgbox_abbreviate_printinfo = Printinfo(List("[: ... | ", "] ", ""), false, Printmodes.normal_print_no)
  // Same slots as rgboxprintinfo with diamond brackets. The run variants below add one more ", "
  // slot (eight strings, seven parts), so a plain and a run layout cannot be swapped for the same
  // formula.
  lazy val rgdiaprintinfo = Printinfo(List("\\<: "," | ", ", ", ", ", ", ", " \\> ", ""), false, Printmodes.normal_print_no)
  lazy val rgdiaprintinfo_x = Printinfo(List("⟨: "," | ", ", ", ", ", ", ", "⟩ ", ""), false, Printmodes.normal_print_no)
  lazy val rgdiarunprintinfo = Printinfo(List("\\<: "," | ", ", ", ", ", ", ", ", ", " \\> ", ""), false, Printmodes.normal_print_no)
  lazy val rgdiarunprintinfo_x =  Printinfo(List("⟨: "," | ", ", ", ", ", ", ", ", ", "⟩ ", ""), false, Printmodes.normal_print_no)

  // Like rgbox_abbreviate_printinfo, only the frame and the last part are printed; the ASCII and
  // _x forms differ only in the brackets.
  lazy val rgdia_abbreviate_printinfo = Printinfo(List("\\<: ... | "," \\> ", ""), false, Printmodes.normal_print_no)
  lazy val rgdia_abbreviate_printinfo_x = Printinfo(List("⟨: ... | ","⟩ ", ""), false, Printmodes.normal_print_no)

  // Both wrap a single part: the two strings go before and after it, so starprintinfo turns f into
  // "f star".
  lazy val lastexcprintinfo = Printinfo(List("Lastexc(", ")" ), false, Printmodes.normal_print_no)
  lazy val starprintinfo = Printinfo(List("", " star"), false, Printmodes.normal_print_no)
  // until, unless and sustains share one pattern: a bare infix form with empty outer strings and a
  // b form that adds parentheses around the whole, both under infixl_print_no. Picking one of the
  // pair decides whether a until b or (a until b) is printed.
  lazy val untilprintinfo = Printinfo(List("", " until ", ""), false, Printmodes.infixl_print_no)
  lazy val untilprintinfob = Printinfo(List("(", " until ", ")"), false, Printmodes.infixl_print_no)
  // Two parts in call syntax: tlprefix(a, b).
  lazy val tlprefixprintinfo = Printinfo(List("tlprefix(", ", ", ")"), false, Printmodes.normal_print_no)
  lazy val unlessprintinfo = Printinfo(List("", " unless ", ""), false, Printmodes.infixl_print_no)
  lazy val unlessprintinfob = Printinfo(List("(", " unless ", ")"), false, Printmodes.infixl_print_no)
  // Only an ASCII arrow is defined for this operator; no _x variant exists.
  lazy val sustainsprintinfo = Printinfo(List("", " -+-> ", ""), false, Printmodes.infixl_print_no)
  lazy val sustainsprintinfob = Printinfo(List("(", " -+-> ", ")"), false, Printmodes.infixl_print_no)

  // The interpolation s"${"\\"}G " inserts a one-backslash string, yielding the same text as the
  // literal "\\G ": a backslash, G and a space. The _x form writes □ in its place.
  lazy val alwprintinfo = Printinfo(List(s"${"\\"}G ", ""), false, Printmodes.normal_print_no)
  lazy val alwprintinfo_x = Printinfo(List("□ ", ""), false, Printmodes.normal_print_no)
  lazy val alwprintinfob = Printinfo(List(s"(${"\\"}G ", ")"), false, Printmodes.normal_print_no)
  lazy val alwprintinfob_x = Printinfo(List("(□ ", ")"), false, Printmodes.normal_print_no)
  // Built the same way as alwprintinfo with F, and ◇ in the _x form.
  lazy val evprintinfo = Printinfo(List(s"${"\\"}F ", ""), false, Printmodes.normal_print_no)
  lazy val evprintinfo_x = Printinfo(List("◇ ", ""), false, Printmodes.normal_print_no)
  lazy val evprintinfob = Printinfo(List(s"(${"\\"}F ", ")"), false, Printmodes.normal_print_no)

  lazy val evprintinfob_x = Printinfo(List("(\u25c7 ", ")"), false, normal_print_no)

  // Prefix forms with the ASCII escapes \A and \E, each paired with a b variant meant for the
  // parenthesised context.
  lazy val pallprintinfo = Printinfo(List("\\A ", ""), false, normal_print_no)
  lazy val pallprintinfob = Printinfo(List("(\\A", ""), false, normal_print_no)
  lazy val pexprintinfo = Printinfo(List("\\E ", ""), false, normal_print_no)
  lazy val pexprintinfob = Printinfo(List("(\\E ", ")"), false, normal_print_no)

  lazy val snxprintinfo = Printinfo(List("\\X ", ""), false, normal_print_no)
  lazy val snxprintinfo_x = Printinfo(List("\u25cb ", ""), false, normal_print_no)
  lazy val snxprintinfob = Printinfo(List("(\\X ", ")"), false, normal_print_no)
  lazy val snxprintinfob_x = Printinfo(List("(\u25cb ", ")"), false, normal_print_no)

  lazy val wnxprintinfo = Printinfo(List("\\W ", ""), false, normal_print_no)
  lazy val wnxprintinfo_x = Printinfo(List("\u25cf ", ""), false, normal_print_no)
  lazy val wnxprintinfob = Printinfo(List("(\\W ", ")"), false, normal_print_no)
  lazy val wnxprintinfob_x = Printinfo(List("(\u25cf ", ")"), false, normal_print_no)

  // Nothing goes before the part and one quote after, so x becomes x'; dprimeprintinfo appends two
  // quotes, giving x''.
  lazy val primeprintinfo = Printinfo(List("", "'"), false, normal_print_no)
  lazy val dprimeprintinfo = Printinfo(List("", "''"), false, normal_print_no)
  // Two parts framed as [: a | b].
  lazy val varprogexprprintinfo = Printinfo(List("[: ", " | ", "]"), false, normal_print_no)
  // Both are built identically and add no literal text of their own; only list_print_no shapes
  // their output.
  lazy val procdeclcprintinfo = gen_list_printinfo("", "", "", list_print_no)
  lazy val asmdeclcprintinfo = gen_list_printinfo("", "", "", list_print_no)

  lazy val structseqprintinfo = Printinfo(List("", "; ", "; ", "; ", " |- ", "; ", "; ", "; ", ""), false, normal_print_no)
  lazy val structseqprintinfo_x = Printinfo(List("", "; ", "; ", "; ", " \u22a6 ", "; ", "; ", "; ", ""), false, normal_print_no)
  // Two parts: the sort, then the constructor list, ending with ";". fgenbyprintinfo differs only
  // by the word freely.
  lazy val genbyprintinfo = Printinfo(List("", " generated by ", ";"), false, normal_print_no)
  lazy val fgenbyprintinfo = Printinfo(List("", " freely generated by ", ";"), false, normal_print_no)

  lazy val outerdatasortdef_printinfo = Printinfo(List("", "", ""), false, line_print_no)
  // The two differ only in their opening text, " = " versus " := "; both separate alternatives
  // with " | " and close with " ;" under list3_print_no.
  lazy val datasortdef_printinfo = gen_list_printinfo(" = "," | "," ;",list3_print_no)
  lazy val datasortsetdef_printinfo = gen_list_printinfo(" := "," | "," ;",list3_print_no)

  // Two parts printed as a : b.
  lazy val returnTypePrintInfo = Printinfo(List("" , " : " , ""),false,normal_print_no)

  // The strings are identical, and only the mode differs, list_print_no versus list2_print_no.
  lazy val selector_printinfo =  gen_list_printinfo("(",";",")", list_print_no)
  lazy val selector2_printinfo =  gen_list_printinfo("(",";",")", list2_print_no)

  // An empty separator means the text between elements comes only from keylist_print_no.
  lazy val cgenlist_printinfo = gen_list_printinfo("induction ", "" ,"",keylist_print_no)

  import zentelio.printer.Printmodes._

  // Axioms and theorems use keylistnl_print_no, while invariants, atomic guards and invariant
  // expressions use keylist_print_no with the same ";" pattern, so only the keyword and mode set
  // them apart.
  lazy val axiomlist_printinfo = gen_list_printinfo( "axioms ", ";", ";", keylistnl_print_no )

  lazy val theoremlist_printinfo = gen_list_printinfo( "theorems ", ";", ";", keylistnl_print_no )

  lazy val invariants_printinfo = gen_list_printinfo( "invariants ", ";", ";", keylist_print_no )

  lazy val atomic_guards_printinfo = gen_list_printinfo( "atomic guards ", ";", ";", keylist_print_no )

  lazy val invariant_expressions_printinfo = gen_list_printinfo( "invariant expressions ", ";", ";", keylist_print_no )

  lazy val decllist_printinfo = gen_list_printinfo( "declarations ", "", "", keylist_print_no )

  // Keyword lists with an empty keyword, for places where the keylist layout is wanted without a
  // heading.
  lazy val emptykeylist_printinfo = gen_list_printinfo( "", "", "", keylist_print_no )

  // One part in braces, closed by "};".
  lazy val body_printinfo = Printinfo(List("{","};"),false,ident_print_no)

  // Both strings are empty, so any visible text around the single part comes from setlab_print_no.
  lazy val setlab_printinfo = Printinfo("" :: "" :: Nil,false,setlab_print_no)

  lazy val propertylist_printinfo = gen_list_printinfo( "/* ", ";", " */", list2_print_no )

  // Three parts printed as a : b |- [ . ] c, with the program slot shown as a fixed dot.
  lazy val partialcontractprintinfo =
    Printinfo( List("", " : ", " |- [ . ] ", ""), false, normal2_print_no )

  lazy val partialcontractprintinfo_x =
    Printinfo( List("", " : ", " \u22a6 [ . ] ", ""), false, normal2_print_no )

  lazy val totalcontractprintinfo =
    Printinfo( List("", " : ", " |- \\<| . \\|> ", ""), false, normal2_print_no )

  lazy val totalcontractprintinfo_x =
    Printinfo( List("", " : ", " \u22a6 "+" \u2989 . \u298a ", ""), false, normal2_print_no )

  lazy val totalcontractprintinfo_html =
    Printinfo( List("", " : ", " \u22a6 \u27ea . \u27eb   ", ""), false, normal2_print_no )

  // A fifth string adds a fourth part after " wfbound "; the struct variants below follow the same
  // slots with " structbound ".
  lazy val totalwfcontractprintinfo =
    Printinfo( List("", " : ", " |- \\<| . \\|> ", " wfbound ", ""), false, normal2_print_no )

  lazy val totalwfcontractprintinfo_x =
    Printinfo( List("", " : ", " \u22a6 "+" \u2989 . \u298a ", " wfbound ", ""), false, normal2_print_no )

  lazy val totalwfcontractprintinfo_html =
    Printinfo( List("", " : ", " \u22a6 \u27ea . \u27eb   ", " wfbound ", ""), false, normal2_print_no )

  lazy val totalstructcontractprintinfo =
    Printinfo( List("", " : ", " |- \\<| . \\|> ", " structbound ", ""), false, normal2_print_no )

  lazy val totalstructcontractprintinfo_x =
    Printinfo( List("", " : ", " \u22a6 "+" \u2989 . \u298a ", " structbound ", ""), false, normal2_print_no )

  lazy val totalstructcontractprintinfo_html =
    Printinfo( List("", " : ", " \u22a6 \u27ea . \u27eb   ", " structbound ", ""), false, normal2_print_no )

  // Seven parts: name, then after the turnstile four comma-separated parts inside the box, with
  // the last before the closing " , . ] ".
  lazy val partialrgicontractprintinfo =
    Printinfo( List("", " : ", " |- [ ", " , ", " , ", " , ", " , . ] ", ""), false, normal2_print_no )

  lazy val partialrgicontractprintinfo_x =
    Printinfo( List("", " : ", " \u22a6 [ ", " , ", " , ", " , ", " , . ] ", ""), false, normal2_print_no )

  // The total forms keep the slot count of partialrgicontractprintinfo and change only the bracket
  // pair.
  lazy val totalrgicontractprintinfo =
    Printinfo( List("", " : ", " |- \\<| ", " , ", " , ", " , ", " , . \\|> ", ""), false, normal2_print_no )

  lazy val totalrgicontractprintinfo_x =
    Printinfo( List("", " : ", " |- "+" \u2989 ", " , ", " , ", " , ", " , . \u298a ", ""), false, normal2_print_no )

  lazy val totalrgicontractprintinfo_html =
    Printinfo( List("", " : ", " |- \u27ea ", " , ", " , ", " , ", " , . \u27eb   ", ""), false, normal2_print_no )

  // One part after a fixed prefix; the _x form writes ⊦ literally instead of |-.
  lazy val tlpropertyprintinfo =
    Printinfo( List(" : [ . ] |- ", ""), false, normal2_print_no )

 lazy val tlpropertyprintinfo_x=Printinfo(List(" : [ . ] ⊦ ",""),false,normal2_print_no)
  // Rules are joined by ";" with no closing text.
  lazy val rulelist_printinfo=gen_list_printinfo("rules ",";","",list2_print_no)
  // Two elements print as a: b, because the separator is ": ".
  lazy val axiomprintinfo=gen_list_printinfo("",": ","",list_print_no)
  lazy val usedforsprintinfo=gen_list_printinfo("",";","",list2_print_no)
  // Each Prio variant carries one more empty slot than its plain form, e.g. constrDefPrintInfo has
  // three strings (two parts) and constrDefPrioPrintInfo four (three parts).
  lazy val cconstrDefPrintInfo=Printinfo(List("",""),false,normal_print_no)
  lazy val cconstrprdDefPrintInfo=Printinfo(List(""," with ",""),false,normal_print_no)
  lazy val constrprdDefPrintInfo=Printinfo(List("",""," with ",""),false,normal_print_no)
  lazy val constrprdDefPrioPrintInfo=Printinfo(List("","",""," with ",""),false,normal_print_no)
  lazy val constrDefPrintInfo=Printinfo(List("","",""),false,normal_print_no)
  lazy val constrDefPrioPrintInfo=Printinfo(List("","","",""),false,normal_print_no)
  // Comma-separated lists headed by their keyword, e.g. using a, b.
  lazy val usingPrintinfo=gen_list_printinfo("using ",", ","",list_print_no)
  lazy val paramsPrintinfo=gen_list_printinfo("parameter ",", ","",list_print_no)
  lazy val datasortdeflist_printinfo=gen_list_printinfo("data types "," ","",keylist_print_no)
  // Specification frames keep the opening keyword in the first string and the closing keyword in
  // the last; the empty strings between mean inner parts are printed back to back, with layout
  // left to ident_print_no. Seven strings here give six parts.
  lazy val basicDataSpecPrintInfo=Printinfo(List("data specification","","","","","","end data specification"),false,ident_print_no)
  lazy val genDataSpecPrintInfo=Printinfo(List("generic data specification","","","","","","","","end generic data specification"),false,ident_print_no)
  lazy val complexspecprintinfo=Printinfo(List("specification","","","","","","","","","","","","","","end specification"),false,ident_print_no)
  lazy val specAndDeclsprintinfo=Printinfo(List("","","",""),false,ident_print_no)
  lazy val dataasmrefspecprintinfo=Printinfo(List("asm refinement","","","","","","","","","","","end asm refinement"),false,ident_print_no)
  lazy val bymappingPrintinfo=gen_list_printinfo("by mapping ",", ","",list_print_no)
  // with sits in the second string, so it is printed between the first and second parts.
  lazy val enrichedSpecPrintInfo=Printinfo(List("enrich","with","","","","","","","end enrich"),false,ident_print_no)
  // target sits in the fifth string, after the fourth part.
  lazy val genSpecPrintInfo=Printinfo(List("generic specification","","","","target","","","","","","end generic specification"),false,ident_print_no)
  // Sort renaming starts with ":"; symbol renaming starts with nothing. The _x forms replace ->
  // with →.
  lazy val sortrenPrintinfo=Printinfo(List(":"," -> ",""),false,normal_print_no)
  lazy val sortrenPrintinfo_x=Printinfo(List(":"," → ",""),false,normal_print_no)
  lazy val symrenPrintinfo=Printinfo(List(""," -> ",""),false,normal_print_no)
  lazy val symrenPrintinfo_x=Printinfo(List(""," → ",""),false,normal_print_no)
  lazy val symrenWithLPsPrintinfo=Printinfo(List(""," -> "," with ",""),false,normal_print_no)
  lazy val symrenWithLPsPrintinfo_x=Printinfo(List(""," → "," with ",""),false,normal_print_no)

  // The choice forms add a third part wrapped in choose { }.
  lazy val linpointprintinfo = Printinfo(List("", " when ", ""), false, normal_print_no)
  lazy val linpointnondetprintinfo = Printinfo(List("", " nondeterministic when ", ""), false, normal_print_no)
  lazy val linpointchoiceprintinfo = Printinfo(List("", " when ", " choose {", "}"), false, normal_print_no)
  lazy val linpointnondetchoiceprintinfo = Printinfo(List("", " nondeterministic when ", " choose {", "}"), false, normal_print_no)


  lazy val bracketed_timeslist_printinfo = gen_list_printinfo("(", ") \u00D7 (", ")", list_print_no)
  lazy val bracketed_commalist_printinfo = gen_list_printinfo("(", "), (", ")", list_print_no)


  // One part, introduced by the text in front of it.
  lazy val restrprintinfo = Printinfo(List(" with restriction ",""), false, normal_print_no)
  lazy val equalityprintinfo = Printinfo(List(" with equality ",""), false, normal_print_no)
  // Five strings give four parts: ": a -> b" and then two more parts with no text between.
  lazy val sortmapprintinfo = Printinfo(List(": "," -> ","","",""), false, normal_print_no)
  lazy val sortmapprintinfo_x = Printinfo(List(": "," \u2192 ","","",""), false, normal_print_no)
  lazy val mappingPrintinfo = Printinfo(List("", " rename ", ""), false, ident_print_no)
  lazy val actualizedSpecPrintinfo =
    Printinfo(List("actualize", "with", "", "by morphism", "end actualize"), false, ident_print_no)
  lazy val renamedSpecPrintinfo =
    Printinfo(List("rename", "", "by morphism", "end rename"), false, ident_print_no)
  lazy val instantiatedSpecPrintinfo =
    Printinfo(List("instantiate", " with ", "", "by mapping", "end instantiate"), false, ident_print_no)
  // Matches instantiatedSpecPrintinfo but for an extra " < " part after the keyword.
  lazy val instantiatedParamSpecPrintinfo =
    Printinfo(List("instantiate parameter", " < ", " with ", "", "by mapping", "end instantiate"), false, ident_print_no)
  lazy val instantiatedHtmlParamSpecPrintinfo =
    // Same strings as instantiatedParamSpecPrintinfo except that "<" is written as the HTML entity
    // "&lt;", so the output can go into HTML markup unescaped. Keep the two lists in step.
    Printinfo(List("instantiate parameter", " &lt; ", " with ", "", "by mapping", "end instantiate"), false, ident_print_no)
  lazy val moduleContentPrintinfo = gen_list_printinfo("", "", "", listnlnoindent_print_no)
  // The keywords carry embedded newlines, so line breaks here come from the strings as well as the
  // mode.
  lazy val modulePrintinfo =
    Printinfo(List("module\n", "by mapping", "end module"), false, ident_print_no)
  lazy val statemodulePrintinfo =
    // Strings with \n force line breaks before the abstraction relation, the mapping and the end
    // keyword.
    Printinfo(List("state module\n", "", "", "","","","","","\nabstraction relation","\nby mapping\n","\nend state module"), false, ident_print_no)
  // x forms use →, plain ones ->; the eq variants add an " equality " part before the closing ";".
  lazy val xabsrelPrintinfo = Printinfo(List("", " \u2192 ", " with ", ";"), false, normal_print_no)
  lazy val absrelPrintinfo = Printinfo(List("", " -> ", " with ", ";"), false, normal_print_no)
  // Two parts printed as a[b].
  lazy val absfmawithheapPrintinfo = Printinfo(List("", "[", "]"), false, normal_print_no)
  lazy val xabsreleqPrintinfo = Printinfo(List("", " \u2192 ", " with ", " equality ", ";"), false, normal_print_no)
  lazy val absreleqPrintinfo = Printinfo(List("", " -> ", " with ", " equality ", ";"), false, normal_print_no)
  // Two parts, a -> b;, with → in the x form.
  lazy val xopprocrepPrintinfo = Printinfo(List("", " \u2192 ", ";"), false, normal_print_no)
  lazy val opprocrepPrintinfo = Printinfo(List("", " -> ", ";"), false, normal_print_no)
  lazy val rulespecPrintinfo = Printinfo(List("rule specification", "", "", "", "", "end rule specification"), false, ident_print_no)

  // State and local state variables use keylist_print_no, but input variables use list2_print_no.
  lazy val statevarlist_printinfo = gen_list_printinfo("state variables ","","",keylist_print_no)
  lazy val localstatevarlist_printinfo = gen_list_printinfo("local state variables ","","",keylist_print_no)
  lazy val inputvarlist_printinfo = gen_list_printinfo("input variables ","","",list2_print_no) 
  
  // A frame of eleven strings, keyword first, end keyword last.
  lazy val asmspecPrintinfo
  = Printinfo(List("asm specification ","","","",
            "","","","",
            "","","end asm specification") ,
            false,ident_print_no); 

  // Ownership hierarchies end every entry with ";"; ownership fields use no separator.
  lazy val ownershipfields_printinfo = gen_list_printinfo("ownership fields ","","",keylist_print_no)
  lazy val ownershiphierarchy_printinfo = gen_list_printinfo("ownership hierarchy ",";",";",keylist_print_no)
  lazy val asmownershiphierarchy_printinfo 
  = gen_list_printinfo("asm ownership hierarchy ",";",";",keylist_print_no)

  lazy val reduceddataasmspecPrintinfo
  = Printinfo(List("reduced data asm specification","reduced data asm specification","",""), 
              false,ident_print_no)  
  // This and classspecPrintInfo share the same twenty-slot layout and differ only in their
  // keywords, so the two can change together.
  lazy val dataasmspecPrintinfo
  = Printinfo(List("data asm specification ","","","","",
                   "","","","",
                   "","","","",
                   "","","","","","","end data asm specification") ,
              false,ident_print_no)
  lazy val classspecPrintInfo
  = Printinfo(List("class specification ","","","","",
                   "","","","",
                   "","","","",
                   "","","","","","","end class specification") ,
            false,ident_print_no)
  // Only empty strings, so these frames add no text and print their parts back to back.
  lazy val dataasmconcPrintInfo
  = Printinfo(List("","","","","","",
                   "","","",""),
              false,ident_print_no)
  lazy val dataasmseqPrintInfo
  = Printinfo(List("","",""),
              false,ident_print_no) 
  // Two parts printed as " a : b;".
  lazy val labobj_printinfo
  = Printinfo(List(" "," : ", ";"),
              false,normal2_print_no) 
  lazy val labobjlist_printinfo  = gen_list_printinfo("assertions ","","",keylistnl_print_no)
  lazy val localabs_printinfo = gen_list_printinfo("local abstraction ","","",keylistnl_print_no)
  lazy val ghoststate_printinfo = gen_list_printinfo("ghost variables ","","",keylist_print_no)
  // Actions are joined by " | " and the list ends with ";".
  lazy val special_actions_printinfo = gen_list_printinfo("special actions "," | ",";",keylist_print_no)
  // External labels are comma-separated and end with ";".
  lazy val special_pcs_printinfo = gen_list_printinfo("external labels ",",",";",keylist_print_no)
  lazy val automaton_options_printinfo = gen_list_printinfo("options ",",",";",list2_print_no)
  lazy val automatonrefinementprintinfo
  = Printinfo(List("automaton refinement ","","","",
                   "","","","","","","","","end automaton refinement") ,
              false,ident_print_no) 
  // Three list layouts: mapping entries joined by "; ", an entry split by "; -> ", and a comma
  // list inside it.
  lazy val actmapPrintinfo  = gen_list_printinfo("by action mapping ","; ",";",list_print_no)
  lazy val actmapelemPrintinfo  = gen_list_printinfo("","; -> ","",list_print_no)
  lazy val actmapimplistPrintinfo  = gen_list_printinfo("",", ","",list_print_no)
  // Two keyword strings around one part.
  lazy val automatonproofsprintinfo
  = Printinfo(List("automaton proofs","end automaton proofs") ,
              false,ident_print_no)
  // The list goes on past the end keyword with labelled slots from "base = " to "step = ", so slot
  // positions must stay aligned with the parts the printer supplies.
  lazy val automatonspecPrintinfo
  = Printinfo(List("automaton specification ","","","","",
            "","","","",
            "","","","",
            "","","","end automaton specification ;;; END",

            "base = ","pc = ","gs = ","ls = ",
            "state = ","action = ","step = ","")         , 

            false,ident_print_no)
  lazy val dataasmreductionspecPrintinfo
  = Printinfo(List("asm reduction","","end asm reduction") ,
            false,ident_print_no) 
  // Procedure, atomic, read and crash reductions use the same three-string layout: two parts
  // printed adjacent, then ";".
  lazy val procedure_reductionprintinfo
  = Printinfo(List("","",";") ,
              false,normal_print_no) 
  lazy val atomic_reductionprintinfo
  = Printinfo(List("","",";") ,
              false,normal_print_no)

  lazy val read_reductionprintinfo = Printinfo(List("", "", ";"), false, Printmodes.normal_print_no)
  lazy val crash_reductionprintinfo = Printinfo(List("", "", ";"), false, Printmodes.normal_print_no)

  //printinfos for basic datastructures
  lazy val dataasmrenamingspecPrintinfo = Printinfo(List("data asm renaming specification", "", "", "", "end data asm renaming specification"),
    false, Printmodes.ident_print_no)
  // Despite the name, this adds no brackets: two parts printed as a -> b, with → in the _x form.
  lazy val squarebracket_arrowlist_printinfo = Printinfo(List("", " -> ", ""), false,
    Printmodes.normal_print_no)
  lazy val squarebracket_arrowlist_printinfo_x = Printinfo(List("", " \u2192 ", ""), false,
    Printmodes.normal_print_no)
  // Two parts separated by a single space.
  lazy val fmapos_printinfo = Printinfo(List("", " ", ""), false, Printmodes.normal_print_no)
  // Proof-rule argument layouts label each part, e.g. "fma: " then the formula; multi-part forms
  // put a space before each later label.
  lazy val fmaarg_printinfo = Printinfo(List("fma: ", ""), false, Printmodes.normal_print_no)
  lazy val vararg_printinfo = Printinfo(List("var: ", ""), false, Printmodes.normal_print_no)
  lazy val termarg_printinfo = Printinfo(List("term: ", ""), false, Printmodes.normal_print_no)
  lazy val termgenarg_printinfo = Printinfo(List("term: ", " gen: ", ""), false, Printmodes.normal_print_no)
  lazy val vartermarg_printinfo = Printinfo(List("var: ", " term: ", ""), false, Printmodes.normal_print_no)
  lazy val fmalistarg_printinfo = Printinfo(List("fmalist: ", ""), false, Printmodes.normal_print_no)
  lazy val seqsubstarg_printinfo = Printinfo(List("seq: ", " subst: ", ""), false, Printmodes.normal_print_no)
  // Three labelled parts: rule, arg and pos.
  lazy val annotationrulearg_printinfo = Printinfo(List("rule: ", " arg: ", " pos: ", ""), false,
    Printmodes.normal_print_no)
  lazy val namearg_printinfo = Printinfo(List("name: ", ""), false, Printmodes.normal_print_no)
  lazy val progarg_printinfo = Printinfo(List("prog: ", ""), false, Printmodes.normal_print_no)
  lazy val fmaposarg_printinfo = Printinfo(List("pos: ", ""), false, Printmodes.normal_print_no)
  lazy val fmaposlistarg_printinfo = Printinfo(List("poslist: ", ""), false, Printmodes.normal_print_no)
  lazy val fmaposargarg_printinfo = Printinfo(List( "pos: ", " auxarg: ", ""), false,
    Printmodes.normal_print_no)
  lazy val fmafmaposarg_printinfo = Printinfo(List("fma: ", " pos: ", ""), false, Printmodes.normal_print_no)
  lazy val intboolarg_printinfo = Printinfo(List("pos: ", " dnf?: ", ""), false, Printmodes.normal_print_no)
  // One part wrapped as args:[...].
  lazy val rulearglist_printinfo = Printinfo(List("args:[", "]"), false, Printmodes.normal_print_no)
  lazy val varlistarg_printinfo = Printinfo(List("vars: ", ""), false, Printmodes.normal_print_no)
  lazy val termlistarg_printinfo = Printinfo(List("terms: ", ""), false, Printmodes.normal_print_no)
  lazy val substlistarg_printinfo = Printinfo(List("subst: ", ""), false, Printmodes.normal_print_no)
  lazy val vdinductionarg_printinfo = Printinfo(List("subst: ", " path: ", ""), false, Printmodes.normal_print_no)
  // Five labelled parts, starting with a leading space before pre:.
  lazy val cplxindhyparg_printinfo = Printinfo(List(" pre: ", " post: ", " indvar: ", " subst: ", " wfpred: ", "")
    , false, Printmodes.normal_print_no)

/** Collection of printinfos shared among printers.
  */
  lazy val declgoal_printinfo=Printinfo(List(" pre: "," decl: ",""),false,normal_print_no)
  lazy val stdindhyparg_printinfo=Printinfo(List("indvar: "," wfpred: ",""),false,normal_print_no)
  // The second label begins with a comma: pos: a, flags: b.
  lazy val inserteqarg_printinfo=Printinfo(List("pos: ",", flags: ",""),false,normal_print_no)

  // A def, not a lazy val, so every call builds a new Printinfo; the lazy vals below cache one
  // each. keyprintinfo("seq") yields List("seq:", ""), printing "seq:" directly before the part
  // with no space.
  def keyprintinfo(key: String) = Printinfo(List(key+":", ""), false, normal_print_no)
  lazy val seqkey_printinfo=keyprintinfo("seq")
  lazy val substkey_printinfo=keyprintinfo("subst")
  lazy val lhskey_printinfo=keyprintinfo("lhs")
  // Two parts printed as lhs:a[b].
  lazy val lhsext_printinfo=Printinfo(List("lhs:","[","]"),false,normal_print_no)
  lazy val prooflemmaarg_printinfo=Printinfo(List("path: "," subst: ",""),false,normal_print_no)

  lazy val casedarg_printinfo = Printinfo(List("fmapos: ", " splitted: ", ""), false, normal_print_no)

  lazy val quantprog_printinfo=Printinfo(List("prog: ",""),false,normal_print_no)
  lazy val quanttermlist_printinfo=Printinfo(List("terms: ",""),false,normal_print_no)
  // Four labelled parts: terms, abort, discard and computed.
  lazy val extquanttermlist_printinfo=Printinfo(List("terms: "," abort: "," discard: "," computed: ",""),false,normal_print_no)

  // Two parts after pos:, separated by a single space.
  lazy val exrarg_printinfo=Printinfo(List("pos: "," ",""),false,normal_print_no)
  lazy val indvararg_printinfo = Printinfo(List("indvar: ", ""), false, normal_print_no)
  lazy val indvargenarg_printinfo = Printinfo(List("indvar: ", "gen: ", ""), false, normal_print_no)

  lazy val varwithvarseqsarg_printinfo = Printinfo(List("indvar: ", " var+seq-list: ", ""), false, normal_print_no)
  lazy val vargenwithvarseqsarg_printinfo = Printinfo(List("indvar: ", "gen: ", " var+seq-list: ", ""), false, normal_print_no)
  lazy val intsarg_printinfo = Printinfo(List("positions: ",""), false, normal_print_no)
  lazy val insert_rg_lemma_printinfo = Printinfo(List("rewrite: ", "transitive R/G step abstraction: ", ""), false, normal_print_no)
  // Six labelled parts inside square brackets, joined by commas.
  lazy val rg_prog_abs_printinfo = Printinfo(List("[pre: ", ", rely: ", ", guar: ", ", inv: ", ", run: ", ", post: ", "]"), false, normal_print_no)

  lazy val par_comp_lemma_printinfo = Printinfo(List("parallel composition: ", "left: ", "right: ", ""), false, normal_print_no)

  // The first part goes inside the href attribute, the second becomes the link text, and "</a>"
  // closes the element.
  lazy val htmllink_printinfo=Printinfo(List("<a href=\"","\">","</a>"),false,normal_print_no)
  lazy val namelheuinfoprintinfo=Printinfo(List("",":",""),false,normal_print_no)
  lazy val fmaidentifier_printinfo=Printinfo(List("id: ",""),false,normal_print_no)
  lazy val declassertionprintinfo=Printinfo(List("","",""),false,ident_print_no)

  // Three parts with " if " before the last; contract_extension_printinfo drops that slot and has
  // two parts.
  lazy val contract_extension_printinfo_restr = Printinfo(List("", " ", " if ", ";"), false, normal_print_no)
  lazy val contract_extension_printinfo = Printinfo(List("", " ", ";"), false, normal_print_no)
}
