/*
 * Holds the global signature registry: the predefined sorts, types, operations, variables and
 * metavariables, plus caches that make equal types and entries share one instance. Every entry
 * passes through add_cached_entry into cached_sig, which maps each symbol to all entries ever
 * registered under it. add_entry also copies chosen entries into keep_sig and into the dynamic
 * current signature, and reset_signature later rebuilds the current signature as a clone of
 * keep_sig. Current and parameterized signatures are dynamic variables scoped by withCurrentSig
 * and withParameterizedSig, and add_current_entry checks a new entry against them with bad_in_csig
 * before adding it. Tuple constructors, selectors, updates and function modification operators are
 * built lazily per arity, cached, and adjoined to the current signature on every request.
 */
package kiv.signature

import kiv.expr.{Expr, Lambda, NumOp, Numint, Op, Xov, _}
import kiv.mvmatch._
import kiv.prog.Proc
import kiv.rewrite.InstallCode
import zentelio.util.ScalaExtensions._
import zentelio.util.StringFct.trim_final_digits
import zentelio.util.{KIVDynamicVariable, Primitive, Signatureerror, Typeerror}
import kiv.rewrite.NumeralFct._

import java.util
import scala.collection.mutable
import scala.collection.mutable.HashMap

/**
 * Members are initialised in textual order when the object is first used, so the registration
 * calls near the end depend on the maps and dynamic variables declared above them.
 */
object GlobalSig {

  /** Symbols of the type constructors for functions and tuples and of the tuple constructor. */
  val funtycosym = Symbol("(->)")
  val tuptycosym = Symbol("()")
  /**
   * One symbol serves the tuple constructors of every arity; mktupconstr tells them apart by their
   * types and caches one constructor per arity.
   */
  val tupconstrsym = Symbol("(.)")
  /** The arity of the function type constructor (->) is -1. */
  val FunTyCo = TyCo(funtycosym, -1)

  val natsym = Symbol("Nat")
  val boolsym = Symbol("Bool")
  val unitsym = Symbol("Unit")
  val intsym = Symbol("Int")
  val realsym = Symbol("Real")
  val stringsym = Symbol("String")
  val charsym = Symbol("Char")

  /**
   * Also the base name for numbered type variables such as A1 and A2, built by genTypeVars for
   * arities of 26 or more and by mkmodfun_rop.
   */
  val typevara_name = "A"
  val typevarasym = Symbol(typevara_name)
  val typevarbsym = Symbol("B")
  val typevarcsym = Symbol("C")

  val nat_sort = TyCo(natsym, 0)
  /**
   * The numfun attached to Nat evaluates equality of two arguments through natinteq from
   * NumeralFct; any argument count other than two raises a Typeerror marked as internal.
   */
  val nat_type = TyAp(nat_sort, Nil).setNumfun(args =>
    if (args.length == 2) natinteq(args.head.asInstanceOf[PExpr].rawop, args.tail.head.asInstanceOf[PExpr].rawop)
    else throw Typeerror(List("Internal error: argno of numfun nateq")))
  val bool_sort = TyCo(boolsym, 0)
  val unit_sort = TyCo(unitsym, 0)
  val bool_type = TyAp(bool_sort, List())
  val unit_type = TyAp(unit_sort, List())
  val int_sort = TyCo(intsym, 0)
  /**
   * Int uses the same natinteq evaluator for equality as Nat.
   */
  val int_type = TyAp(int_sort, List()).setNumfun(args =>
    if (args.length == 2) natinteq(args.head.asInstanceOf[PExpr].rawop, args.tail.head.asInstanceOf[PExpr].rawop)
    else throw Typeerror(List("Internal error: argno of numfun inteq")))
  val real_sort = TyCo(realsym, 0)
  /**
   * Real gets no numfun, so no equality evaluator is attached to it here.
   */
  val real_type: Type = TyAp(real_sort, List())
  val string_sort = TyCo(stringsym, 0)
  /**
   * String and Char both evaluate equality with stringeq.
   */
  val string_type = TyAp(string_sort, List())
    .setNumfun(args =>
      if (args.length == 2) stringeq(args.head.asInstanceOf[PExpr].rawop, args.tail.head.asInstanceOf[PExpr].rawop)
      else throw Typeerror(List("Internal error: argno of numfun stringeq")))
  val char_sort = TyCo(charsym, 0)
  val char_type = TyAp(char_sort, List())
    .setNumfun(args =>
      if (args.length == 2) stringeq(args.head.asInstanceOf[PExpr].rawop, args.tail.head.asInstanceOf[PExpr].rawop)
      else throw Typeerror(List("Internal error: argno of numfun chareq")))

  val typevara = TyOv(typevarasym)
  val typevarb = TyOv(typevarbsym)
  val typevarc = TyOv(typevarcsym)

  val zerosym_scala = Symbol("Zero")

  val nat_zero = Numint(0, nat_type)
  /**
   * A Nat zero built as a named constant Zero instead of the numeral literal; the Succ and Pred
   * variants below use it as well.
   */
  val nat_zero_scala = Op(zerosym_scala, nat_type, 0, None)
  val int_zero = Numint(0, int_type)
  /** The empty string, used in the definedness conditions of the partial string operations. */
  val empty_string = Numstring("", string_type)

  /**
   * Builds a function type directly as a TyAp of FunTyCo, with the result type appended as the
   * last type argument. For example, RawFuntype(List(Bool, Bool), Bool) gives TyAp((->),
   * List(Bool, Bool, Bool)). Type.mkfuntype and the caches are bypassed; global_types registers
   * these raw types below.
   */
  private def RawFuntype(typelist: List[Type], ty: Type): TyAp = TyAp(FunTyCo, typelist :+ ty)

  /**
   * Calls mktuptyco, whose map is created far below, so nothing may call this during object
   * initialisation before that point.
   */
  private def RawTuptype(typelist: List[Type]): Type = TyAp(mktuptyco(typelist.length), typelist)

  /**
   * Raw function types for the predefined operations. Each is built once here and made canonical
   * by the global_types initialisation that follows.
   */
  private val bool_Tobool_type = RawFuntype(List(bool_type), bool_type)
  private val boolxbool_Tobool_type = RawFuntype(List(bool_type, bool_type), bool_type)
  private val eq_type = RawFuntype(List(typevara, typevara), bool_type)
  private val ite_type = RawFuntype(List(bool_type, typevara, typevara), typevara)
  private val cdnf_type = RawFuntype(List(bool_type, bool_type, bool_type), bool_type)

  private val natxnat_Tonat_type = RawFuntype(List(nat_type, nat_type), nat_type)
  private val natsucc_type = RawFuntype(List(nat_type), nat_type)
  private val natxnat_Tobool_type = RawFuntype(List(nat_type, nat_type), bool_type)

  private val intxint_Toint_type = RawFuntype(List(int_type, int_type), int_type)
  private val intsucc_type = RawFuntype(List(int_type), int_type)
  private val intxint_Tobool_type = RawFuntype(List(int_type, int_type), bool_type)

  private val stringcons_type = RawFuntype(List(char_type, string_type), string_type)

  private val stringappend_type = RawFuntype(List(string_type, string_type), string_type)
  private val stringless_type = RawFuntype(List(string_type, string_type), bool_type)
  private val charless_type = RawFuntype(List(char_type, char_type), bool_type)
  private val rstring_type = RawFuntype(List(string_type), string_type)
  private val fchar_type = RawFuntype(List(string_type), char_type)

  private val int2nat_type = RawFuntype(List(int_type), nat_type)
  private val nat2int_type = RawFuntype(List(nat_type), int_type)

  /**
   * The map for Tyovs is used to reduce the number of different type variables;
   * there should be only one TyOv A, one TyOv B and so on.
   */
  val global_tyovs = HashMap[String, TyOv]()

  /**
   * Returns the TyOv already stored under this name, or stores and returns the given one. For
   * example, the first TyOv(A) seen becomes canonical, and any later TyOv(A) maps to that
   * instance.
   */
  def real_tyov(tyOv: TyOv): TyOv = {
    val tyovname = tyOv.typevarsym.name
    if(tyovname != tyovname.toUpperCase) {
      val zz = 1
    }
    global_tyovs.getOrElse(tyovname, {
      global_tyovs.put(tyovname, tyOv)
      tyOv})
  }

  /** Generates the type variables A, B, C, ... for the given arity. */
  def genTypeVars(arity: Int): List[TyOv] = {
    // Arities 1 to 3 return the predefined typevara, typevarb and typevarc directly; larger
    // arities rebuild the letters through real_tyov so that A, B and C resolve to those same
    // instances.
    arity match {
      case 0 => Nil
      case 1 => List(typevara)
      case 2 => List(typevara, typevarb)
      case 3 => List(typevara, typevarb, typevarc)
      case _ if arity < 0 =>
        throw Typeerror("Internal error in getTypeVars: negative number")
      case _ =>
        // Letters come from adding n to this code. Arity 4 gives A, B, C, D.
        val offset = 65 // The ASCII code of capital A
        // Up to 25 variables use single letters. From 26 on, the letters A to Z are followed by
        // A1, A2 and so on: arity 28 gives A to Z, then A1 and A2, and arity 26 gives exactly A to
        // Z with an empty second range.
        val seq = if (arity < 26) {
          for (n <- 0 until arity)
            yield real_tyov(TyOv(Symbol((n + offset).toChar.toString)))
        } else {
          val res1 = for (n <- 0 until 26) yield real_tyov(TyOv(Symbol((n + offset).toChar.toString)))
          val res2 = for (n <- 1 to arity - 26) yield real_tyov(TyOv(Symbol(typevara_name + n.toString)))
          res1 ++ res2
        }
        seq.toList
    }
  }

  /**
   * The map for funtypes is used to reduce the number of different function types; two function types with the same
   * argument and result types should be the same.
   */
  case class HashCont(moretypes: util.IdentityHashMap[Type, HashCont], var optrealfuntype: Option[Type])
  /**
   * Root of the trie. The empty path, for a type with no type arguments, ends at this node.
   */
  val global_funtypes: HashCont = HashCont(new util.IdentityHashMap[Type, HashCont](), None)

  /**
   * Walks the type list down the trie. At the end of the list it returns the stored type, or
   * stores funty if none is there. At the first missing branch it builds the whole rest of the
   * chain with hashcont_for_typelist, with funty at the leaf, and returns funty. A later call with
   * an identical list of instances then returns that stored funty.
   */
  private def find_or_add_typelist(li: List[Type], hashcont: HashCont, funty: Type): Type = {
    if (li.isEmpty) {
      hashcont.optrealfuntype match {
        case None =>
          hashcont.optrealfuntype = Some(funty)
          funty
        case Some(realfunty) => realfunty
      }
    } else {
      val next = hashcont.moretypes.getOrDefault(li.head, null)
      if (next eq null) {
        hashcont.moretypes.put(li.head, hashcont_for_typelist(li.tail, funty))
        funty
      } else find_or_add_typelist(li.tail, next, funty)
    }
  }

  /**
   * Builds a fresh linear chain of nodes for the remaining types, with funty stored in the last
   * node.
   */
  private def hashcont_for_typelist(li: List[Type], funty: Type): HashCont =
    if (li.isEmpty) HashCont(new util.IdentityHashMap[Type, HashCont](), Some(funty))
    else {
      val hm = new util.IdentityHashMap[Type, HashCont]()
      hm.put(li.head, hashcont_for_typelist(li.tail, funty))
      HashCont(hm, None)
    }

  /**
   * The trie key is funty.typeargs, which for types built like RawFuntype includes the result type
   * as its last element, so argument and result types together identify the function type.
   */
  def real_funtype(funty: Type): Type =
    find_or_add_typelist(funty.typeargs, global_funtypes, funty)

  /**
   * Canonical instances keyed by Type equality; cached_type adds further types at runtime.
   */
  private val global_types = HashMap[Type, Type](
    bool_Tobool_type -> bool_Tobool_type, bool_Tobool_type -> bool_Tobool_type,
    boolxbool_Tobool_type -> boolxbool_Tobool_type, eq_type -> eq_type, ite_type -> ite_type, cdnf_type -> cdnf_type,
    natsucc_type -> natsucc_type, natxnat_Tonat_type -> natxnat_Tonat_type, natxnat_Tobool_type -> natxnat_Tobool_type,
    intsucc_type -> intsucc_type, intxint_Toint_type -> intxint_Toint_type, intxint_Tobool_type -> intxint_Tobool_type,
    stringcons_type -> stringcons_type, bool_type -> bool_type, unit_type -> unit_type, nat_type -> nat_type,
    int_type -> int_type, real_type -> real_type, string_type -> string_type, char_type -> char_type,
    stringappend_type -> stringappend_type, rstring_type -> rstring_type, fchar_type -> fchar_type,
    stringless_type -> stringless_type, charless_type -> charless_type,
    int2nat_type -> int2nat_type, nat2int_type -> nat2int_type,
    typevara -> typevara, typevarb -> typevarb, typevarc -> typevarc)

  // Registers the predefined function types in the function type trie and the predefined type
  // variables in global_tyovs, so that later lookups resolve to these instances.
  global_types.keySet.foreach(ty =>
    if (ty.funtypep) real_funtype(ty)
    else if (ty.tyovp) real_tyov(ty.asInstanceOf[TyOv])
  )

  /**
   * Returns the stored type equal to funty, or stores funty itself. Only the outer type is made
   * canonical; its components are not visited.
   */
  def cached_type(funty: Type): Type = global_types.getOrElse(funty, {
    global_types += (funty -> funty)
    funty})

  /**
   * Rebuilds ty with canonical parts throughout. Type variables go through real_tyov, tuple
   * constructors through add_cached_entry, and other constructors are looked up by === in optcsig
   * or, when it is None, in cached_sig. The tuple case comes before the general TyAp case;
   * otherwise tuple constructors would be looked up in the signature.
   */
  def cached_type_rec(ty: Type, optcsig: Option[Currentsig]): Type =
    ty match {
      case Funtype(tyargs, restype) =>
        val real_tyargs = tyargs.map(cached_type_rec(_, optcsig))
        val real_restype = cached_type_rec(restype, optcsig)
        Type.mkfuntype(real_tyargs, real_restype)
      case TyAp(tyco, tyargs) if tyco.tycosym == tuptycosym =>
        val real_tyargs = tyargs.map(cached_type_rec(_, optcsig))
        val real_tyco = add_cached_entry(tyco)
        Type.mktyap(real_tyco, real_tyargs)
      case TyAp(tyco: TyCo, tyargs) =>
        val entries = optcsig match {
          // cached_sig is read under the object's lock, the same lock add_cached_entry holds while
          // writing to it.
          case None => synchronized { cached_sig.getOrDefault(tyco.tycosym, Nil) }
          case Some(csig) => csig.getOrDefault(tyco.tycosym, Nil)
        }
        val realtyco_opt = entries.find(_ === tyco)
        // Type arguments are made canonical before the constructor is checked, so a nested
        // constructor that is unknown raises its Signatureerror first.
        val real_tyargs = tyargs.map(cached_type_rec(_, optcsig))
        if (realtyco_opt.isEmpty) {
          // With a given signature, an unknown constructor is an error. Without one, the
          // constructor is registered in cached_sig instead.
          if (optcsig.isDefined) throw Signatureerror(List(s"Cannot add $tyco to the current signature."))
          else {
            val real_tyco = add_cached_entry(tyco)
            Type.mktyap(real_tyco, real_tyargs)
          }
        } else Type.mktyap(realtyco_opt.get.asInstanceOf[TyCo], real_tyargs)
      case tyov: TyOv => real_tyov(tyov)
    }

  /** Operation symbols with special formats. */

  val equivsym = Symbol("<->")
  val impsym = Symbol("->")
  val orsym = Symbol("or")
  val andsym = Symbol("and")
  val truesym = Symbol("true")
  /**
   * Operations named this prefix followed by digits count as predefined in is_predef_opsym;
   * newShowInvRop creates such operations.
   */
  val showInvStr = "showInvariant"
  val showInvStrLen = showInvStr.length
  val showInvsym = Symbol(showInvStr)
  val falsesym = Symbol("false")
  val notsym = Symbol("not")
  val eqsym = Symbol("=")
  val itesym = Symbol(":")
  /** Modified function constructor. */
  val modfunsym = Symbol("(;)")
  val applyopsym = Symbol(". ( . )")
  /** Function update operator. */
  val updatedopsym = Symbol(". (. := .)")

  /**
   * Several symbols share one name: "+" serves Nat and Int addition as well as string cons and
   * append, and "<" serves Nat, Int, String and Char. All of them are stored under the same symbol
   * in cached_sig and are told apart by their types.
   */
  private val natsuccsym = Symbol("+1")
  private val nataddsym  = Symbol("+")
  private val natlesssym = Symbol("<")
  private val natlesseqsym = Symbol("≤")
  private val natgreatersym = Symbol(">")
  private val natgreatereqsym = Symbol("≥")
  /** Partial subtraction */
  private val natsubsym  = Symbol("-")
  private val natmultsym = Symbol("*")
  private val natdivsym = Symbol("/")
  private val natmodsym = Symbol("%")
  /**Partial predecessor function on Nat, displayed as "-1"*/
  private val natpredsym  = Symbol("-1")
  private val natpredsym_scala = Symbol("Pred")
  private val natsuccsym_scala = Symbol("Succ")

  private val intaddsym = Symbol("+")
  private val intsuccsym = Symbol("+1")
  private val intpredsym = Symbol("-1")
  private val intlesssym = Symbol("<")
  private val intlesseqsym = Symbol("≤")
  private val intgreatersym = Symbol(">")
  private val intgreatereqsym = Symbol("≥")
  private val intsubsym = Symbol("-")
  /** Unary minus on Int, displayed as "~" */
  private val intunarysubsym  = Symbol("~")
  private val intmultsym = Symbol("*")
  private val intdivsym = Symbol("/")
  private val intmodsym = Symbol("%")
  private val intabssym  = Symbol("abs")

  private val stringconssym = Symbol("+")
  private val stringappendsym = Symbol("+")
  /** Removes the head of a non-empty string*/
  private val rstringsym = Symbol("rstring")
  /** Extracts the head of a non-empty string*/
  private val fcharsym = Symbol("char1")

  private val int2natsym = Symbol("i→n")
  private val nat2intsym = Symbol("n→i")
  private val natpotsym = Symbol("^")
  private val intpotsym = Symbol("^")
  private val stringlesssym = Symbol("<")
  private val charlesssym = Symbol("<")

  /** Predefined variables. */
  val boolvarsym = Symbol("boolvar");  val boolvar0sym = Symbol("boolvar0"); val boolvar1sym = Symbol("boolvar1")
  val flexboolvarsym = Symbol("Boolvar")
  private val natmvarsym = Symbol("m");        private val  natnvarsym = Symbol("n")
  private val intivarsym = Symbol("i");        private val  intjvarsym = Symbol("j")
  private val stringstrvarsym = Symbol("x")

  val bool_var = Xov(boolvarsym,bool_type,false)
  val bool_var0 = Xov(boolvar0sym,bool_type,false)
  val bool_var1 = Xov(boolvar1sym,bool_type,false)
  val flexbool_var = Xov(flexboolvarsym,bool_type,true)
  val nat_n_var = Xov(natnvarsym,nat_type,false)
  val nat_m_var = Xov(natmvarsym,nat_type,false)
  val int_i_var = Xov(intivarsym,int_type,false)
  val int_j_var = Xov(intjvarsym,int_type,false)
  val string_str_var = Xov(stringstrvarsym,string_type,false)

  /** Constants for the most frequent operations. */

  val true_rop = Op(truesym,bool_type,0,None)
  val true_op = InstOp(true_rop,bool_type)
  val false_rop = Op(falsesym,bool_type,0,None)
  val false_op = InstOp(false_rop,bool_type)
  val equiv_rop = Op(equivsym,boolxbool_Tobool_type,1,None)
  val equiv_op = InstOp(equiv_rop,boolxbool_Tobool_type)
  val imp_rop = Op(impsym,boolxbool_Tobool_type,2,None)
  val imp_op = InstOp(imp_rop,boolxbool_Tobool_type)
  val or_rop = Op(orsym,boolxbool_Tobool_type,3,None)
  val or_op = InstOp(or_rop,boolxbool_Tobool_type)
  val and_rop = Op(andsym,boolxbool_Tobool_type,4,None)
  val and_op = InstOp(and_rop,boolxbool_Tobool_type)

  val not_rop = Op(notsym,bool_Tobool_type,-1,None)
  val not_op  = InstOp(not_rop,bool_Tobool_type)
  val eq_rop = Op(eqsym,eq_type,5,None)
  /**
   * Instantiates the polymorphic equality A × A → Bool at ty; eq_op(nat_type), for example, has
   * type Nat × Nat → Bool, while eq_rop keeps the type variable.
   */
  def eq_op(ty: Type): InstOp = InstOp(eq_rop, Type.mkfuntype(List(ty, ty), bool_type))
  val ite_rop = Op(itesym,ite_type,0,None)
  /**
   * Instantiates if-then-else at ty, giving Bool × ty × ty → ty.
   */
  def ite_op(ty: Type): InstOp = InstOp(ite_rop, Type.mkfuntype(List(bool_type, ty, ty), ty))

  val tl_dnf_rop = Op(Symbol("tl-dnf"),cdnf_type,0,None)
  val tl_dnf_op = InstOp(tl_dnf_rop,cdnf_type)
  val tl_cnf_rop = Op(Symbol("tl-cnf"),cdnf_type,0,None)
  val tl_cnf_op = InstOp(tl_cnf_rop,cdnf_type)
  val nat_succ_rop = Op(natsuccsym,natsucc_type,1,None)
    .setNumfun((args) => if(args.length==1) natsucc(args.head.asInstanceOf[PExpr].rawop)
                         else throw Typeerror(List("Internal error: argno of numfun natsucc")))
  /**
   * A successor named Succ, registered in cached_sig only and never kept or made current; the Pred
   * variant and nat_zero_scala are registered the same way.
   */
  val nat_succ_rop_scala = Op(natsuccsym_scala,natsucc_type,0,None)
  val nat_succ_op = InstOp(nat_succ_rop,natsucc_type)
  /**
   * The Lambda is the definedness condition: the predecessor is defined for n exactly when not n =
   * 0, compared against the numeral literal zero.
   */
  val nat_ppred_rop = Op(natpredsym,natsucc_type,1,Some(Lambda(List(nat_n_var),Ap(not_op,List(Ap(eq_op(nat_type),List(nat_n_var,nat_zero.toInstOp)))))))
    .setNumfun(args => if(args.length==1) natpred(args.head.asInstanceOf[PExpr].rawop)
                       else throw Typeerror(List("Internal error: argno of numfun natppred")))
  /**
   * Same condition, but compared against the named constant Zero instead of the literal.
   */
  val nat_ppred_rop_scala = Op(natpredsym_scala,natsucc_type,1,Some(Lambda(List(nat_n_var),Ap(not_op,List(Ap(eq_op(nat_type),List(nat_n_var,nat_zero_scala.toInstOp)))))))
  val nat_ppred_op = InstOp(nat_ppred_rop,natsucc_type)
  val nat_add_rop = Op(nataddsym,natxnat_Tonat_type,9,None)
    .setNumfun(
      args => if(args.length==2) natplus(args.head.asInstanceOf[PExpr].rawop, args.tail.head.asInstanceOf[PExpr].rawop)
              else throw Typeerror(List("Internal error: argno of numfun natplus")))
  val nat_add_op = InstOp(nat_add_rop,natxnat_Tonat_type)
  val nat_less_rop = Op(natlesssym,natxnat_Tobool_type,5,None)
    .setNumfun(args => if(args.length==2) natintls(args.head.asInstanceOf[PExpr].rawop, args.tail.head.asInstanceOf[PExpr].rawop)
                       else throw Typeerror(List("Internal error: argno of numfun natls")))
  val nat_less_op = InstOp(nat_less_rop,natxnat_Tobool_type)
  val nat_lesseq_rop = Op(natlesseqsym,natxnat_Tobool_type,5,None)
    .setNumfun(args => if(args.length==2) natintle(args.head.asInstanceOf[PExpr].rawop, args.tail.head.asInstanceOf[PExpr].rawop)
                       else throw Typeerror(List("Internal error: argno of numfun natleq")))
  val nat_lesseq_op = InstOp(nat_lesseq_rop,natxnat_Tobool_type)
  val nat_greater_rop = Op(natgreatersym,natxnat_Tobool_type,5,None)
    .setNumfun(args => if(args.length==2) natintgr(args.head.asInstanceOf[PExpr].rawop, args.tail.head.asInstanceOf[PExpr].rawop)
                       else throw Typeerror(List("Internal error: argno of numfun natgr")))
  val nat_greater_op = InstOp(nat_greater_rop,natxnat_Tobool_type)
  val nat_greatereq_rop = Op(natgreatereqsym,natxnat_Tobool_type,5,None)
    .setNumfun(args => if(args.length==2) natintge(args.head.asInstanceOf[PExpr].rawop, args.tail.head.asInstanceOf[PExpr].rawop)
                       else throw Typeerror(List("Internal error: argno of numfun natge")))
  val nat_greatereq_op = InstOp(nat_greatereq_rop,natxnat_Tobool_type)
  /**
   * Defined only when n ≥ m, so 5 - 3 satisfies the condition and 3 - 5 does not.
   */
  val nat_psub_rop = Op(natsubsym,natxnat_Tonat_type,-8,Some(Lambda(List(nat_n_var,nat_m_var),Ap(nat_greatereq_op,List(nat_n_var,nat_m_var)))))
    .setNumfun(args => if(args.length==2) natminus(args.head.asInstanceOf[PExpr].rawop, args.tail.head.asInstanceOf[PExpr].rawop)
                       else throw Typeerror(List("Internal error: argno of numfun natpminus")))
  val nat_psub_op = InstOp(nat_psub_rop,natxnat_Tonat_type)
  val nat_mult_rop = Op(natmultsym,natxnat_Tonat_type,10,None)
    .setNumfun(args => if(args.length==2) natmult(args.head.asInstanceOf[PExpr].rawop, args.tail.head.asInstanceOf[PExpr].rawop)
                       else throw Typeerror(List("Internal error: argno of numfun natmult")))
  val nat_mult_op = InstOp(nat_mult_rop,natxnat_Tonat_type)
  /**
   * Division and modulo (below) are defined when the second argument m is not zero; the first
   * argument is unconstrained.
   */
  val nat_pdiv_rop = Op(natdivsym,natxnat_Tonat_type,11,Some(Lambda(List(nat_n_var,nat_m_var),Ap(not_op,List(Ap(eq_op(nat_type),List(nat_m_var,nat_zero.toInstOp)))))))
    .setNumfun(args => if(args.length==2) natdiv(args.head.asInstanceOf[PExpr].rawop, args.tail.head.asInstanceOf[PExpr].rawop)
                       else throw Typeerror(List("Internal error: argno of numfun natpdiv")))
  val nat_pdiv_op = InstOp(nat_pdiv_rop,natxnat_Tonat_type)
  val nat_pmod_rop = Op(natmodsym,natxnat_Tonat_type,11,Some(Lambda(List(nat_n_var,nat_m_var),Ap(not_op,List(Ap(eq_op(nat_type),List(nat_m_var,nat_zero.toInstOp)))))))
    .setNumfun(args => if(args.length==2) natmod(args.head.asInstanceOf[PExpr].rawop, args.tail.head.asInstanceOf[PExpr].rawop)
                       else throw Typeerror(List("Internal error: argno of numfun natpmod")))
  val nat_pmod_op = InstOp(nat_pmod_rop,natxnat_Tonat_type)
  val int_succ_rop = Op(intsuccsym,intsucc_type,1,None)
    .setNumfun(args => if(args.length==1) intsucc(args.head.asInstanceOf[PExpr].rawop)
                       else throw Typeerror(List("Internal error: argno of numfun intsucc")))
  val int_succ_op = InstOp(int_succ_rop,intsucc_type)
  val int_pred_rop = Op(intpredsym,intsucc_type,1,None)
    .setNumfun(args => if(args.length==1) intpred(args.head.asInstanceOf[PExpr].rawop)
                       else throw Typeerror(List("Internal error: argno of numfun intpred")))
  val int_pred_op = InstOp(int_pred_rop,intsucc_type)
  val int_add_rop = Op(intaddsym,intxint_Toint_type,9,None)
    .setNumfun(args => if(args.length==2) intplus(args.head.asInstanceOf[PExpr].rawop, args.tail.head.asInstanceOf[PExpr].rawop)
                       else throw Typeerror(List("Internal error: argno of numfun intplus")))
  val int_add_op = InstOp(int_add_rop,intxint_Toint_type)
  val int_less_rop = Op(intlesssym,intxint_Tobool_type,5,None)
    .setNumfun(args => if(args.length==2) natintls(args.head.asInstanceOf[PExpr].rawop, args.tail.head.asInstanceOf[PExpr].rawop)
                       else throw Typeerror(List("Internal error: argno of numfun intless")))
  val int_less_op = InstOp(int_less_rop,intxint_Tobool_type)
  val int_lesseq_rop = Op(intlesseqsym,intxint_Tobool_type,5,None)
    .setNumfun(args => if(args.length==2) natintle(args.head.asInstanceOf[PExpr].rawop, args.tail.head.asInstanceOf[PExpr].rawop)
                       else throw Typeerror(List("Internal error: argno of numfun intleq")))
  val int_lesseq_op = InstOp(int_lesseq_rop,intxint_Tobool_type)
  val int_greater_rop = Op(intgreatersym,intxint_Tobool_type,5,None)
    .setNumfun(args => if(args.length==2) natintgr(args.head.asInstanceOf[PExpr].rawop, args.tail.head.asInstanceOf[PExpr].rawop)
                       else throw Typeerror(List("Internal error: argno of numfun intgr")))
  val int_greater_op = InstOp(int_greater_rop,intxint_Tobool_type)
  val int_greatereq_rop = Op(intgreatereqsym,intxint_Tobool_type,5,None)
    .setNumfun(args => if(args.length==2) natintge(args.head.asInstanceOf[PExpr].rawop, args.tail.head.asInstanceOf[PExpr].rawop)
                       else throw Typeerror(List("Internal error: argno of numfun intgeq")))
  val int_greatereq_op = InstOp(int_greatereq_rop,intxint_Tobool_type)
  /**
   * Integer subtraction has no definedness condition, unlike the Nat version.
   */
  val int_sub_rop = Op(intsubsym,intxint_Toint_type,-8,None)
    .setNumfun(args => if(args.length==2) intminus(args.head.asInstanceOf[PExpr].rawop, args.tail.head.asInstanceOf[PExpr].rawop)
                       else throw Typeerror(List("Internal error: argno of numfun intminus")))
  val int_sub_op = InstOp(int_sub_rop,intxint_Toint_type)
  /**
   * Unary minus uses the Int → Int type shared with successor and predecessor, and is evaluated by
   * intneg.
   */
  val int_unary_sub_rop = Op(intunarysubsym,intsucc_type,-1,None)
    .setNumfun(args => if(args.length==1) intneg(args.head.asInstanceOf[PExpr].rawop)
                       else throw Typeerror(List("Internal error: argno of numfun intunaryminus")))
  val int_unary_sub_op = InstOp(int_unary_sub_rop,intsucc_type)
  val int_mult_rop = Op(intmultsym,intxint_Toint_type,10,None)
    .setNumfun(args => if(args.length==2) intmult(args.head.asInstanceOf[PExpr].rawop, args.tail.head.asInstanceOf[PExpr].rawop)
                       else throw Typeerror(List("Internal error: argno of numfun intmult")))
  val int_mult_op = InstOp(int_mult_rop,intxint_Toint_type)
  /**
   * As on Nat, integer division and modulo require the divisor j to differ from zero.
   */
  val int_pdiv_rop = Op(intdivsym,intxint_Toint_type,11,Some(Lambda(List(int_i_var,int_j_var),Ap(not_op,List(Ap(eq_op(int_type),List(int_j_var,int_zero.toInstOp)))))))
    .setNumfun(args => if(args.length==2) intdiv(args.head.asInstanceOf[PExpr].rawop, args.tail.head.asInstanceOf[PExpr].rawop)
                       else throw Typeerror(List("Internal error: argno of numfun intpdiv")))
  val int_pdiv_op = InstOp(int_pdiv_rop,intxint_Toint_type)
  val int_pmod_rop = Op(intmodsym,intxint_Toint_type,11,Some(Lambda(List(int_i_var,int_j_var),Ap(not_op,List(Ap(eq_op(int_type),List(int_j_var,int_zero.toInstOp)))))))
    .setNumfun(args => if(args.length==2) intmod(args.head.asInstanceOf[PExpr].rawop, args.tail.head.asInstanceOf[PExpr].rawop)
                       else throw Typeerror(List("Internal error: argno of numfun intpmod")))
  val int_pmod_op = InstOp(int_pmod_rop,intxint_Toint_type)
  val int_abs_rop = Op(intabssym,intsucc_type,0,None)
    .setNumfun(args => if(args.length==1) intabs(args.head.asInstanceOf[PExpr].rawop)
                       else throw Typeerror(List("Internal error: argno of numfun intabs")))
  val int_abs_op = InstOp(int_abs_rop,intsucc_type)
  /**
   * Cons has type Char × String → String, yet its numfun uses the same stringappend evaluator as
   * string append.
   */
  val string_cons_rop = Op(stringconssym,stringcons_type,9,None)
    .setNumfun(args => if(args.length==2) stringappend(args.head.asInstanceOf[PExpr].rawop, args.tail.head.asInstanceOf[PExpr].rawop)
                       else throw Typeerror(List("Internal error: argno of numfun stringcons")))
  val string_cons_op = InstOp(string_cons_rop,stringcons_type)
  val string_append_rop = Op(stringappendsym,stringappend_type,9,None)
    .setNumfun(args => if (args.length == 2) stringappend(args.head.asInstanceOf[PExpr].rawop, args.tail.head.asInstanceOf[PExpr].rawop)
                       else throw Typeerror(List("Internal error: argno of numfun stringappend")))
  val string_less_rop = Op(stringlesssym,stringless_type,5,None)
    .setNumfun(args => if(args.length==2) stringless(args.head.asInstanceOf[PExpr].rawop, args.tail.head.asInstanceOf[PExpr].rawop)
                       else throw Typeerror(List("Internal error: argno of numfun stringless")))
  /**
   * Char comparison reuses the stringless evaluator.
   */
  val char_less_rop = Op(charlesssym,charless_type,5,None)
    .setNumfun(args => if(args.length==2) stringless(args.head.asInstanceOf[PExpr].rawop, args.tail.head.asInstanceOf[PExpr].rawop)
                       else throw Typeerror(List("Internal error: argno of numfun stringless")))
  /**
   * Both rstring and char1 (below) are defined only on strings that differ from empty_string.
   */
  val prstring_rop = Op(rstringsym,rstring_type,1,Some(Lambda(List(string_str_var),Ap(not_op,List(Ap(eq_op(string_type),List(string_str_var,empty_string.toInstOp)))))))
    .setNumfun(args => if(args.length==1) rstring(args.head.asInstanceOf[PExpr].rawop)
                       else throw Typeerror(List("Internal error: argno of numfun .rstring (partial)")))
  val pfchar_rop = Op(fcharsym,fchar_type,1,Some(Lambda(List(string_str_var),Ap(not_op,List(Ap(eq_op(string_type),List(string_str_var,empty_string.toInstOp)))))))
    .setNumfun(args => if(args.length==1) fchar(args.head.asInstanceOf[PExpr].rawop)
                       else throw Typeerror(List("Internal error: argno of numfun .char1 (partial)")))
  /**
   * No definedness condition is attached to either conversion.
   */
  val int2nat_rop = Op(int2natsym,int2nat_type,0,None)
    .setNumfun(args => if(args.length==1) int2nat(args.head.asInstanceOf[PExpr].rawop)
                       else throw Typeerror(List("Internal error: argno of numfun int2nat")))
  val nat2int_rop = Op(nat2intsym,nat2int_type,0,None)
    .setNumfun(args => if(args.length==1) nat2int(args.head.asInstanceOf[PExpr].rawop)
                       else throw Typeerror(List("Internal error: argno of numfun nat2int")))
  val nat_pot_rop = Op(natpotsym,natxnat_Tonat_type,12,None)
    .setNumfun(args => if(args.length==2) natpot(args.head.asInstanceOf[PExpr].rawop, args.tail.head.asInstanceOf[PExpr].rawop)
                       else throw Typeerror(List("Internal error: argno of numfun natpot")))
  /**
   * The condition is i = 0 → j ≥ 0: only a zero base rules out a negative exponent. So 0 ^ -1
   * fails the condition, while 2 ^ -1 passes it.
   */
  val int_pot_rop = Op(intpotsym,intxint_Toint_type,12,Some(Lambda(List(int_i_var,int_j_var),Ap(imp_op,List(Ap(eq_op(int_type),List(int_i_var,int_zero.toInstOp)),Ap(int_greatereq_op,List(int_j_var,int_zero.toInstOp)))))))
    .setNumfun(args => if(args.length==2) intpot(args.head.asInstanceOf[PExpr].rawop, args.tail.head.asInstanceOf[PExpr].rawop)
                       else throw Typeerror(List("Internal error: argno of numfun intpot")))

  /** The not-equal symbol. */
  val noteq_rop = Op(Symbol("≠"),eq_type,5,None)

  /** Predefined metavariables. */
  val greekepsilonmv = Termmv(Symbol("$ε"),bool_type,true,true)
  val epsilonmv = Termmv(Symbol("$epsilon"),bool_type,true,true)
  val greekphimv = Exprmv(Symbol("$φ"),bool_type)
  val greekpsimv = Exprmv(Symbol("$ψ"),bool_type)
  val greekchimv = Exprmv(Symbol("$χ"),bool_type)
  val greekphi0mv = Exprmv(Symbol("$φ0"),bool_type)
  val greekpsi0mv = Exprmv(Symbol("$ψ0"),bool_type)
  val greekchi0mv = Exprmv(Symbol("$χ0"),bool_type)
  val greekphi1mv = Exprmv(Symbol("$φ1"),bool_type)
  val greekpsi1mv = Exprmv(Symbol("$ψ1"),bool_type)
  val greekchi1mv = Exprmv(Symbol("$χ1"),bool_type)
  val greekphi2mv = Exprmv(Symbol("$φ2"),bool_type)
  val greekpsi2mv = Exprmv(Symbol("$ψ2"),bool_type)
  val greekchi2mv = Exprmv(Symbol("$χ2"),bool_type)
  val phimv = Exprmv(Symbol("$phi"),bool_type)
  val psimv = Exprmv(Symbol("$psi"),bool_type)
  val chimv = Exprmv(Symbol("$chi"),bool_type)
  val phi0mv = Exprmv(Symbol("$phi0"),bool_type)
  val psi0mv = Exprmv(Symbol("$psi0"),bool_type)
  val chi0mv = Exprmv(Symbol("$chi0"),bool_type)
  val phi1mv = Exprmv(Symbol("$phi1"),bool_type)
  val psi1mv = Exprmv(Symbol("$psi1"),bool_type)
  val chi1mv = Exprmv(Symbol("$chi1"),bool_type)
  val phi2mv = Exprmv(Symbol("$phi2"),bool_type)
  val psi2mv = Exprmv(Symbol("$psi2"),bool_type)
  val chi2mv = Exprmv(Symbol("$chi2"),bool_type)
  val envmv = Exprmv(Symbol("$Env"),bool_type)
  val env0mv = Exprmv(Symbol("$Env0"),bool_type)
  val env1mv = Exprmv(Symbol("$Env1"),bool_type)
  val env2mv = Exprmv(Symbol("$Env2"),bool_type)

  val Excmv = Exprmv(Symbol("$Exc"),bool_Tobool_type)
  val LastExcmv = Exprmv(Symbol("$LastExc"),bool_type)
  val Hdlmv = Exprmv(Symbol("$Hdl"),bool_Tobool_type)

  val opmv = Opmv(Symbol("$op"))
  val ehlmv = Ehlmv(Symbol("$ehl"))
  val eslmv = Eslmv(Symbol("$esl"))
  val greekGammamv = Flmv(Symbol("$Γ"))
  val greekDeltamv = Flmv(Symbol("$Δ"))
  val Gammamv = Flmv(Symbol("$Gamma"))
  val Gamma0mv = Flmv(Symbol("$Gamma0"))
  val Gamma1mv = Flmv(Symbol("$Gamma1"))
  val Gamma2mv = Flmv(Symbol("$Gamma2"))
  val Deltamv = Flmv(Symbol("$Delta"))
  val Delta0mv = Flmv(Symbol("$Delta0"))
  val Delta1mv = Flmv(Symbol("$Delta1"))
  val Delta2mv = Flmv(Symbol("$Delta2"))
  val vlmv = Vlmv(Symbol("$vl"))
  val vl1mv = Vlmv(Symbol("$vl1"))
  val vl2mv = Vlmv(Symbol("$vl2"))
  val greekalphamv = Progmv(Symbol("$α"))
  val greekbetamv = Progmv(Symbol("$β"))
  val alphamv = Progmv(Symbol("$alpha"))
  val betamv = Progmv(Symbol("$beta"))
  val parasgmv = Parasgmv(Symbol("$parasg"))
  val parasg0mv = Parasgmv(Symbol("$parasg0"))
  val parasg1mv = Parasgmv(Symbol("$parasg1"))

  val greekkappamv = Termmv(Symbol("$κ"),nat_type,true,true)
  val kappamv = Termmv(Symbol("$kappa"),nat_type,true,true)

  val cxpmv = Termmv(Symbol("$cxp"),nat_type,true,true)
  val cxp1mv = Termmv(Symbol("$cxp1"),nat_type,true,true)
  val cxp2mv = Termmv(Symbol("$cxp2"),nat_type,true,true)
  val cxp3mv = Termmv(Symbol("$cxp3"),nat_type,true,true)
  val cvarmv = Xmv(Symbol("$cvar"),nat_type,true,true)
  val termstaticn = Termmv(Symbol("$staticn"),nat_type,false,true)
  val termstaticn0 = Termmv(Symbol("$staticn0"),nat_type,false,true)
  val termstaticm = Termmv(Symbol("$staticm"),nat_type,false,true)
  val termstaticm0 = Termmv(Symbol("$staticm0"),nat_type,false,true)
  val vdlmv = Vdlmv(Symbol("$vdl"))
  val vdl1mv = Vdlmv(Symbol("$vdl1"))
  val vdl2mv = Vdlmv(Symbol("$vdl2"))
  val alpha1mv = Progmv(Symbol("$alpha1"))
  val alpha2mv = Progmv(Symbol("$alpha2"))
  val alpha3mv = Progmv(Symbol("$alpha3"))
  val beta1mv = Progmv(Symbol("$beta1"))
  val beta2mv = Progmv(Symbol("$beta2"))
  val beta3mv = Progmv(Symbol("$beta3"))

  val invmv = Exprmv(Symbol("$INV"),bool_type)
  val invdmv = Exprmv(Symbol("$INVd"),bool_type)
  val invpmv = Exprmv(Symbol("$INVp"),bool_type)
  val indhypmv = Exprmv(Symbol("$IndHyp"),bool_type)
  val t1mv = Exprmv(Symbol("$t1"),nat_type)
  val t2mv = Exprmv(Symbol("$t2"),nat_type)
  val lmv = Xmv(Symbol("$l"),bool_type,true,true)
  val l0mv = Xmv(Symbol("$l0"),bool_type,true,true)

  val runmv = Exprmv(Symbol("$Run"),bool_type)
  val bigphimv = Exprmv(Symbol("$Phi"),bool_type)
  val bigphi0mv  = Exprmv(Symbol("$Phi0"),bool_type)
  val bigphi1mv  = Exprmv(Symbol("$Phi1"),bool_type)
  val bigphi2mv  = Exprmv(Symbol("$Phi2"),bool_type)
  val bigpsimv = Exprmv(Symbol("$Psi"),bool_type)
  val bigpsi0mv = Exprmv(Symbol("$Psi0"),bool_type)
  val bigpsi1mv = Exprmv(Symbol("$Psi1"),bool_type)
  val bigpsi2mv = Exprmv(Symbol("$Psi2"),bool_type)
  val guarmv = Exprmv(Symbol("$Guar"),bool_type)
  val relymv = Exprmv(Symbol("$Rely"),bool_type)
  val guar0mv = Exprmv(Symbol("$Guar0"),bool_type)
  val rely0mv = Exprmv(Symbol("$Rely0"),bool_type)
  val guar1mv = Exprmv(Symbol("$Guar1"),bool_type)
  val rely1mv = Exprmv(Symbol("$Rely1"),bool_type)

  val vl0mv  = Vlmv(Symbol("$vl0"))

  val taumv  = Exprmv(Symbol("$tau"),bool_type)
  val tau0mv = Exprmv(Symbol("$tau0"),bool_type)
  val tau1mv = Exprmv(Symbol("$tau1"),bool_type)
  val tau2mv = Exprmv(Symbol("$tau2"),bool_type)
  val tau3mv = Exprmv(Symbol("$tau3"),bool_type)
  val tau4mv = Exprmv(Symbol("$tau4"),bool_type)
  val blckmv = Exprmv(Symbol("$blck"),bool_type)
  val blck0mv = Exprmv(Symbol("$blck0"),bool_type)
  val blck1mv = Exprmv(Symbol("$blck1"),bool_type)
  val blck2mv = Exprmv(Symbol("$blck2"),bool_type)

  val vdl0mv = Vdlmv(Symbol("$vdl0"))
  val alpha0mv = Progmv(Symbol("$alpha0"))
  val booltermmv = Termmv(Symbol("$boolterm"),bool_type,true,true)
  val boolterm0mv = Termmv(Symbol("$boolterm0"),bool_type,true,true)
  val boolterm1mv = Termmv(Symbol("$boolterm1"),bool_type,true,true)

  val predef_sorts = List(bool_sort,unit_sort)
  val bool_rops = List(not_rop,and_rop,or_rop,imp_rop,equiv_rop,tl_dnf_rop,tl_cnf_rop)
  val bool_ops = List(not_op,and_op,or_op,imp_op,equiv_op,tl_dnf_op,tl_cnf_op)

  /** The predefined logical operators. */
  private val predef_ops =
    List(not_rop,and_rop,or_rop,imp_rop,equiv_rop,eq_rop,ite_rop,true_rop,false_rop,tl_dnf_rop,tl_cnf_rop)

  /**
   * Accepts numerals, string literals and the predefined logical operators, and otherwise decides
   * from the symbol alone through is_predef_opsym.
   */
  def is_predef_op_weak(op: NumOp) = op.numintp || op.numstringp || Primitive.contains_eq(predef_ops,op) || is_predef_opsym(op.opsym)
  /**
   * Like is_predef_op_weak, but also requires a tuple, selector, update or modfun operation to be
   * the cached instance for its arity. op must be an Op unless an earlier test already succeeds.
   */
  def is_predef_op(op: NumOp) = op.numintp || op.numstringp || Primitive.contains_eq(predef_ops,op) || is_predef_opsym_ext(op.asInstanceOf[Op])
  /**
   * Of the special symbols, only the function modification operator counts here; tuple
   * constructors, selectors, updates and showInvariant operations do not.
   */
  def is_predef_nontuple_op(op: NumOp) = op.numintp || op.numstringp || Primitive.contains_eq(predef_ops,op) || (op.opsym eq modfunsym)

  /**
   * The arity passed to mktupconstr is the number of argument types. That call throws below 2 and
   * adjoins the constructor to the current signature as a side effect.
   */
  def is_tupconstr_ext(op: Op): Boolean = op.opsym match {
    case opsym if (opsym eq tupconstrsym) && op.typ.funtypep =>
      val res = op eq mktupconstr(op.typ.typelist.length)
      if(!res) {
        val zz = 1
      }
      res
    case _ => false
  }
  def is_modfun_ext(op: Op): Boolean = op.opsym match {
    case opsym if opsym eq modfunsym =>
      // For arity n the modfun type has n + 2 argument types: the function, n arguments and the
      // new value. For n = 2 the type (A1 × A2 → A) × A1 × A2 × A → (A1 × A2 → A) has four, and 4
      // - 2 = 2. The && prevents mkmodfun_rop from being called on non-function types.
      val res = op.typ.funtypep && (op eq mkmodfun_rop(op.typ.typelist.length-2))
      if(!res) {
        val zz = 1
      }
      res
    case _ => false
  }

  def is_upd_ext(op: Op): Boolean = {
    val name = op.opsym.name
    // Turns a name like "_3:=" into 3. A name without digits here would raise
    // NumberFormatException, which is why is_predef_opsym_ext checks the digits first.
    val selno = name.drop(1).stripSuffix(":=").toInt
    val tupsize = if(!op.typ.typ.tupletypep()) 0 else op.typ.typ.typeargs.length
    if(tupsize == 0) {
      val zz = 1
    }
    // The tuple size comes from the type arguments of op.typ.typ; mktupupd raises a Typeerror when
    // that size is below 2 or the component number exceeds it.
    val res = op eq mktupupd(selno,op.typ.typ.typeargs.length)
    if(!res) {
      val zz = 1
    }
    res
  }
  def is_sel_ext(op: Op): Boolean = {
    val name = op.opsym.name
    // Turns a name like "_2" into 2; is_predef_opsym_ext checks beforehand that only digits follow
    // the underscore.
    val selno = name.drop(1).toInt
    // The size counts only when the operation takes exactly one tuple argument; otherwise it is 0,
    // for which mktupsel raises a Typeerror.
    val tupsize = if(op.typ.typelist.length != 1 || !op.typ.typelist.head.tupletypep()) 0 else op.typ.typelist.head.typeargs.length
    if(tupsize == 0 || selno < 1 || selno > tupsize) {
      val zz = 1
    }
    val res = op eq mktupsel(selno,tupsize)
    if(!res) {
      val zz = 1
    }
    res
  }

  /**
   * Checks in this order: the cached tuple constructor or modfun, then showInvariant followed by
   * one or more digits, then names "_k" or "_k:=" whose k starts with a nonzero digit, each
   * confirmed by the matching cached-instance test. For example, "showInvariant3" is accepted, the
   * plain "showInvariant" fails the underscore test, "_0" is rejected, "_12" goes to is_sel_ext
   * and "_2:=" to is_upd_ext.
   */
  def is_predef_opsym_ext(op: Op): Boolean = {
    val opsym = op.opsym
    val ty = op.typ
    if(is_tupconstr_ext(op) || is_modfun_ext(op)) {
      true
    } else {
      val name = opsym.name
      if (name.length > showInvStrLen) {
        val (prefix, digits) = name.splitAt(showInvStrLen)
        if (prefix == showInvStr && digits.forall(_.isDigit)) return true
      }
      if (name.length <= 1 || name(0) != '_' || !name(1).isDigit || name(1) == '0') return false
      if (name.endsWith(":="))
        name.drop(1).stripSuffix(":=").forall(_.isDigit) && is_upd_ext(op)
      else
        name.drop(1).forall(_.isDigit) && is_sel_ext(op)
    }
  }

  /**
   * The symbol-only version of is_predef_opsym_ext: types and cached instances are not checked, so
   * "_2" counts for any operation. Symbols are compared with eq, which works because Scala interns
   * Symbol instances.
   */
  def is_predef_opsym(opsym: Symbol): Boolean =
    if ((tupconstrsym eq opsym) || (modfunsym eq opsym)) return true
    else {
      val name = opsym.name
      if (name.length > showInvStrLen) {
        val (prefix, digits) = name.splitAt(showInvStrLen)
        if (prefix == showInvStr && digits.forall(_.isDigit)) return true
      }
      if (name.length <= 1 || name(0) != '_' || !name(1).isDigit || name(1) == '0') return false
      if (name.endsWith(":="))
        name.drop(1).stripSuffix(":=").forall(_.isDigit)
      else
        name.drop(1).forall(_.isDigit)
    }

  /**
   * Picks the first name not used by ops, in the order showInvariant, showInvariant0,
   * showInvariant1 and so on. If the first two are taken, the loop moves to showInvariant0 and
   * then to showInvariant1, which it returns. The result is a Bool constant registered in
   * cached_sig only, not in the current signature.
   */
  def newShowInvRop(ops: List[Op]): Op = {
    var names = ops.map(_.opsym.name)
    var resultName = showInvStr
    var no = 0
    while(names.contains(resultName)) {
      resultName = showInvStr + no
      no = no + 1
    }
    add_cached_entry(Op(Symbol(resultName), bool_type, 0, None))
  }

  /**
   * A dynamic variable, so withCurrentSig can bind a signature for the extent of a call and
   * restore the previous one afterwards.
   */
  private val current_sig: KIVDynamicVariable[Currentsig] =
    new KIVDynamicVariable[Currentsig](Currentsig.empty_currentsig)

  private val parameterized_sig: KIVDynamicVariable[Currentsig] =
    new KIVDynamicVariable[Currentsig](Currentsig.empty_currentsig)

  /**
   * These flags record whether a signature was explicitly installed; current_sig_entries and
   * parameterized_sig_entries only print a warning when theirs is false.
   */
  val current_sig_defined = new KIVDynamicVariable[Boolean](false)
  val parameterized_sig_defined = new KIVDynamicVariable[Boolean](false)

  /**
   * Sets the rewrite and forward change flags only when csig is a different instance from the
   * installed one, so reinstalling the same object sets no flag. No conflict checking is done on
   * csig.
   */
  def setcurrentsig_unchecked(csig: Currentsig): Unit = {
    if(csig.ne(current_sig.value)) {
      InstallCode.rw_currsig_changed = true
      InstallCode.fw_currsig_changed = true
    } else {
      val zz = 1
    }
    current_sig.value = csig
    current_sig_defined.value = true
  }

  /**
   * A Signature is first converted with toCurrentsigWithKeep.
   */
  def withCurrentSig[S](sig: Signature)(arg: => S): S =
    withCurrentSig(sig.toCurrentsigWithKeep)(arg)
  /**
   * Both the signature and its defined flag are bound only while arg runs, and withValue restores
   * them afterwards, even when arg throws.
   */
  def withCurrentSig[S](csig: Currentsig)(arg: => S): S =
    current_sig_defined.withValue(true) {
      current_sig.withValue(csig) {
        arg
      }
    }

  def withParameterizedSig[S](sig: Signature)(arg: => S): S =
    withParameterizedSig(sig.toCurrentsigWithKeep)(arg)
  def withParameterizedSig[S](csig: Currentsig)(arg: => S): S =
    parameterized_sig_defined.withValue(true) {
      parameterized_sig.withValue(csig) {
        arg
      }
    }
  /**
   * Saves a clone of the current signature and its defined flag, runs arg on a fresh copy of
   * keep_sig marked undefined, and restores both in finally. The restored signature is that clone,
   * a different instance from the one active before, so setcurrentsig_unchecked also sets the
   * change flags, and any additions made inside arg are dropped.
   */
  def withoutCurrentSig[S](arg: => S): S = {
    val cs = readcurrentsig()
    val cs_def = current_sig_defined.value
    reset_signature(false)
    try
      arg
      finally {
        setcurrentsig_unchecked(cs)
        current_sig_defined.value = cs_def
      }
  }

  /**
   * These registries must be created before the add_entry and add_kept_mventry calls below,
   * because object initialisation runs in textual order.
   */
  private val cached_sig = Currentsig.empty_currentsig
  private val keep_sig = Currentsig.empty_currentsig
  private val keep_mv_sig = Currentsig.empty_currentsig
  /** cached_sig holds all entries ever added, keep_sig the subset that is kept when the signature is reset,
      and current_sig the entries of the current signature. */

  add_entry(nat_sort, true, true)
  add_entry(bool_sort, true, true)
  add_entry(unit_sort, true, true)
  add_entry(int_sort, false, false)
  add_entry(real_sort, false, false)
  add_entry(char_sort, false, false)
  add_entry(string_sort, false, false)
  add_entry(nat_zero, false, false)
  add_entry(int_zero, false, false)
  add_entry(empty_string, false, false)
  add_entry(FunTyCo, false, false)
  add_entry(true_rop, true, true)
  add_entry(false_rop, true, true)
  add_entry(equiv_rop, true, true)
  add_entry(imp_rop, true, true)
  add_entry(or_rop, true, true)
  add_entry(and_rop, true, true)
  add_entry(not_rop, true, true)
  add_entry(eq_rop, true, true)
  add_entry(ite_rop, true, true)
  add_entry(tl_dnf_rop, true, true)
  add_entry(tl_cnf_rop, true, true)
  add_entry(nat_succ_rop, true, true)
  add_entry(nat_zero_scala, false, false)
  add_entry(nat_succ_rop_scala, false, false)
  add_entry(nat_ppred_rop, false, false)
  add_entry(nat_ppred_rop, false, false)
  add_entry(nat_ppred_rop_scala, false, false)
  add_entry(nat_add_rop, true, true)
  add_entry(nat_less_rop, true, true)
  add_entry(nat_lesseq_rop, false, false)
  add_entry(nat_greater_rop, false, false)
  add_entry(nat_greatereq_rop, false, false)
  add_entry(nat_psub_rop, false, false)
  add_entry(nat_mult_rop, false, false)
  add_entry(nat_pdiv_rop, false, false)
  add_entry(nat_pmod_rop, false, false)
  add_entry(int_succ_rop, false, false)
  add_entry(int_pred_rop, false, false)
  add_entry(int_add_rop, false, false)
  add_entry(int_less_rop, false, false)
  add_entry(int_lesseq_rop, false, false)
  add_entry(int_greater_rop, false, false)
  add_entry(int_greatereq_rop, false, false)
  add_entry(int_sub_rop, false, false)
  add_entry(int_unary_sub_rop, false, false)
  add_entry(int_mult_rop, false, false)
  add_entry(int_pdiv_rop, false, false)
  add_entry(int_pmod_rop, false, false)
  add_entry(int_abs_rop, false, false)
  add_entry(string_cons_rop, false, false)
  add_entry(string_append_rop, false, false)
  add_entry(prstring_rop, false, false)
  add_entry(pfchar_rop, false, false)
  add_entry(int2nat_rop, false, false)
  add_entry(nat2int_rop, false, false)
  add_entry(nat_pot_rop, false, false)
  add_entry(int_pot_rop, false, false)
  add_entry(string_less_rop, false, false)
  add_entry(char_less_rop, false, false)
  add_entry(bool_var, true, true)
  add_entry(bool_var0, true, true)
  add_entry(bool_var1, true, true)
  add_entry(flexbool_var, true, true)
  add_entry(nat_m_var, false, false)
  add_entry(nat_n_var, false, false)
  add_entry(int_i_var, false, false)
  add_entry(int_j_var, false, false)
  add_entry(string_str_var, false, false)

  // Metavariables go into cached_sig and keep_mv_sig. add_kept_mventry throws if an equal entry is
  // already in cached_sig but not yet in keep_mv_sig.
  add_kept_mventry(greekepsilonmv)
  add_kept_mventry(epsilonmv)
  add_kept_mventry(greekphimv)
  add_kept_mventry(greekphi0mv)
  add_kept_mventry(greekphi1mv)
  add_kept_mventry(greekphi2mv)
  add_kept_mventry(phimv)
  add_kept_mventry(phi0mv)
  add_kept_mventry(phi1mv)
  add_kept_mventry(phi2mv)
  add_kept_mventry(bigphimv)
  add_kept_mventry(bigphi0mv)
  add_kept_mventry(bigphi1mv)
  add_kept_mventry(bigphi2mv)
  add_kept_mventry(greekpsimv)
  add_kept_mventry(greekpsi0mv)
  add_kept_mventry(greekpsi1mv)
  add_kept_mventry(greekpsi2mv)
  add_kept_mventry(psimv)
  add_kept_mventry(psi0mv)
  add_kept_mventry(psi1mv)
  add_kept_mventry(psi2mv)
  add_kept_mventry(bigpsimv)
  add_kept_mventry(bigpsi0mv)
  add_kept_mventry(bigpsi1mv)
  add_kept_mventry(bigpsi2mv)
  add_kept_mventry(greekchi0mv)
  add_kept_mventry(greekchimv)
  add_kept_mventry(greekchi1mv)
  add_kept_mventry(greekchi2mv)
  add_kept_mventry(chimv)
  add_kept_mventry(chi0mv)
  add_kept_mventry(chi1mv)
  add_kept_mventry(chi2mv)
  add_kept_mventry(envmv)
  add_kept_mventry(env0mv)
  add_kept_mventry(env1mv)
  add_kept_mventry(env2mv)
  add_kept_mventry(invmv)
  add_kept_mventry(invdmv)
  add_kept_mventry(invpmv)
  add_kept_mventry(indhypmv)
  add_kept_mventry(t1mv)
  add_kept_mventry(t2mv)
  add_kept_mventry(guarmv)
  add_kept_mventry(guar0mv)
  add_kept_mventry(guar1mv)
  add_kept_mventry(relymv)
  add_kept_mventry(rely0mv)
  add_kept_mventry(rely1mv)
  add_kept_mventry(runmv)
  add_kept_mventry(taumv)
  add_kept_mventry(tau0mv)
  add_kept_mventry(tau1mv)
  add_kept_mventry(tau2mv)
  add_kept_mventry(tau3mv)
  add_kept_mventry(tau4mv)
  add_kept_mventry(blckmv)
  add_kept_mventry(blck0mv)
  add_kept_mventry(blck1mv)
  add_kept_mventry(blck2mv)
  add_kept_mventry(Excmv)
  add_kept_mventry(LastExcmv)
  add_kept_mventry(Hdlmv)
  add_kept_mventry(opmv)
  add_kept_mventry(ehlmv)
  add_kept_mventry(eslmv)
  add_kept_mventry(greekGammamv)
  add_kept_mventry(Gammamv)
  add_kept_mventry(Gamma0mv)
  add_kept_mventry(Gamma1mv)
  add_kept_mventry(Gamma2mv)
  add_kept_mventry(greekDeltamv)
  add_kept_mventry(Deltamv)
  add_kept_mventry(Delta0mv)
  add_kept_mventry(Delta1mv)
  add_kept_mventry(Delta2mv)
  add_kept_mventry(vlmv)
  add_kept_mventry(vl0mv)
  add_kept_mventry(vl1mv)
  add_kept_mventry(vl2mv)
  add_kept_mventry(greekalphamv)
  add_kept_mventry(alphamv)
  add_kept_mventry(alpha0mv)
  add_kept_mventry(alpha1mv)
  add_kept_mventry(alpha2mv)
  add_kept_mventry(alpha3mv)
  add_kept_mventry(greekbetamv)
  add_kept_mventry(betamv)
  add_kept_mventry(beta1mv)
  add_kept_mventry(beta2mv)
  add_kept_mventry(beta3mv)
  add_kept_mventry(parasgmv)
  add_kept_mventry(parasg0mv)
  add_kept_mventry(parasg1mv)
  add_kept_mventry(greekkappamv)
  add_kept_mventry(kappamv)
  add_kept_mventry(cxpmv)
  add_kept_mventry(cxp1mv)
  add_kept_mventry(cxp2mv)
  add_kept_mventry(cxp3mv)
  add_kept_mventry(cvarmv)
  add_kept_mventry(termstaticn)
  add_kept_mventry(termstaticn0)
  add_kept_mventry(termstaticm)
  add_kept_mventry(termstaticm0)
  add_kept_mventry(booltermmv)
  add_kept_mventry(boolterm0mv)
  add_kept_mventry(boolterm1mv)
  add_kept_mventry(vdlmv)
  add_kept_mventry(vdl0mv)
  add_kept_mventry(vdl1mv)
  add_kept_mventry(vdl2mv)
  add_kept_mventry(lmv)
  add_kept_mventry(l0mv)

  /**
   * New entries are prepended, so the list holds the most recently registered entry first, and an
   * unknown symbol gives Nil.
   */
  def all_sig_entries(sym: Symbol): List[Sigentry] = synchronized {
    cached_sig.getOrDefault(sym, Nil)}

  /** The entries in current_sig contain the same real TyCo's as the entries in cached_sig and in keep_sig. */
  def current_sig_entries(sym: Symbol): List[Sigentry] = {
    if (!current_sig_defined.value) {
      System.err.println("Warning: current_sig_entries called when current sig is not defined.")
    }
    val res = current_sig.value.getOrDefault(sym, Nil)
    res
  }

  def parameterized_sig_entries(sym: Symbol): List[Sigentry] = {
    if (!parameterized_sig_defined.value) {
      System.err.println("Warning: parameterized_sig_entries called when parameterized sig is not defined.")
    }
    val res = parameterized_sig.value.getOrDefault(sym, Nil)
    res
  }

  /**
   * Reads the current signature's type map, filled by the add functions with each variable's
   * prefixvar.
   */
  def current_vars_of_type(typ: Type, flexp: Boolean): List[Xov] = {
    val res = current_sig.value.getFromTypemap(typ, flexp)
    res
  }

  /**
   * Three comparisons are in use: is_cached_entry tests identity, find_cached_entry uses ==, and
   * add_cached_entry uses ===.
   */
  def is_cached_entry[A <: Sigentry](entry: A): Boolean = synchronized {
    all_sig_entries(entry.entrysym).exists(_ eq entry)
  }

  def find_cached_entry[A <: Sigentry](entry: A): Option[A] = synchronized {
    all_sig_entries(entry.entrysym).find(_ == entry).asInstanceOf[Option[A]]
  }

  /**
   * Interns entries. If an entry equal under === is already registered under the symbol, that
   * instance is returned and the argument is discarded, so callers must keep the returned value;
   * registering another TyCo(Nat, 0), for example, yields nat_sort.
   */
  def add_cached_entry[A <: Sigentry](entry: A): A = synchronized {
    val allentries = all_sig_entries(entry.entrysym)
    val opt_eq_entry = allentries.find(_ === entry).asInstanceOf[Option[A]]
    if (opt_eq_entry.nonEmpty)
      opt_eq_entry.get
    else {
      cached_sig.put(entry.entrysym, entry :: allentries)
      entry
    }
  }

  private def add_entry(entry: Sigentry, keep: Boolean, mk_current: Boolean): Unit = {
    // Function and tuple type constructors are refused only when they would become current;
    // FunTyCo is therefore registered with both flags false.
    val excluded = (mk_current) && (entry.isInstanceOf[TyCo]) && (List(tuptycosym, funtycosym).contains(entry.asInstanceOf[TyCo].tycosym))
    if (excluded)
      System.err.println("add_entry is trying to add " + entry)
    else {
      val eq_entry = add_cached_entry(entry)
      if (keep) {
        // The kept and current copies receive the interned instance, so all three registries share
        // the same object.
        keep_sig.cursigadjoin(entry.entrysym,eq_entry)
      }
      if (mk_current) {
        current_sig.value.cursigadjoin(entry.entrysym,eq_entry)
      }
    }
  }

  private def add_kept_mventry[A <: Sigentry](entry: A) : Unit = synchronized {
    val sym = entry.entrysym
    val allentries = all_sig_entries(sym)
    // The first lookup uses cached_sig and the second keep_mv_sig; an equal entry that is only in
    // cached_sig means the symbol was already registered some other way.
    val opt_eq_entry1 = allentries.find(_ == entry).asInstanceOf[Option[A]]
    val entries = keep_mv_sig.getOrDefault(sym, Nil)
    val opt_eq_entry2 = entries.find(_ == entry).asInstanceOf[Option[A]]
    if(opt_eq_entry1.isDefined && opt_eq_entry2.isEmpty)
      throw Signatureerror(List("Duplicate initialisation of " + sym.name))
    cached_sig.put(sym,entry :: allentries)
    keep_mv_sig.put(sym,entry :: entries)
  }

  /**
   * Interns a metavariable and records it in keep_mv_sig. An existing equal entry is returned and
   * added to keep_mv_sig if it is not there yet. A new entry that already appears in keep_mv_sig
   * raises a Signatureerror, since the two registries disagree.
   */
  private def add_sym_mventry[A <: Sigentry](entry: A) : A = synchronized {
    val sym = entry.entrysym
    val allentries = all_sig_entries(sym)
    val opt_eq_entry = allentries.find(_ == entry).asInstanceOf[Option[A]]
    if(opt_eq_entry.isEmpty) {
      cached_sig.put(sym,entry :: allentries)
      val keepentries = keep_mv_sig.getOrDefault(sym, Nil)
      if(keepentries.exists(_ == entry))
        throw Signatureerror(List("Illegal entry " + entry + "is in keep_mv_sig, but not in cached_sig"))
      keep_mv_sig.put(sym,entry :: keepentries)
      entry
    } else {
      val keepentries = keep_mv_sig.getOrDefault(sym, Nil)
      if(!keepentries.exists(_ == opt_eq_entry.get)) {
        keep_mv_sig.put(sym, opt_eq_entry.get :: keepentries)
      }
      opt_eq_entry.get
    }
  }

  /**
   * Checks the entry against the signature currently bound in current_sig.
   */
  def bad_currents[A <: Sigentry](entry: A) : List[Sigentry] = bad_in_csig(entry, current_sig.value)

  /**
   * Returns the entries of csig that clash with entry. These come from the same symbol and, for
   * variables, also from related names. The result can contain the entry itself, so callers treat
   * List(entry) as no conflict.
   */
  def bad_in_csig[A <: Sigentry](entry: A, csig: Currentsig) : List[Sigentry] = {
    val sym = entry.entrysym
      val all_currents = csig.getOrDefault(sym, Nil)
      entry match {
        case oporpop: Op =>
          val outfixp = Outfixsym.outfixsymp(oporpop.opsym)
          val (current_ops, current_nonops) = all_currents.partitionType[Op]
          // For an outfix operation or one that is not postfix, every non-operation except type
          // constructors clashes; a postfix operation that is not outfix also tolerates variables.
          val badnonops = if (outfixp || !oporpop.postmethodfixp) {
            // types never conflict
            current_nonops.filterNot(x => x.isInstanceOf[TyCo])
          } else {
            // postfix symbols conflict neither with types nor with variables
            current_nonops.filterNot(x => x.isInstanceOf[TyCo] || x.isInstanceOf[Xov])
          }
          val badops = oporpop.confl_ops(current_ops, outfixp)
          if (badops.nonEmpty && badops != List(entry) ||
            badnonops.nonEmpty) {
            val zz = 1
          }
          badnonops ::: badops
        case xor: Xov =>
          val vname = xor.xovsym.name
          val vtyp = xor.typ
          // other variable symbols that may conflict with this variable
          val allothervsyms =
            if (xor.flexiblep) {
              val statvname = vname.toLowerCase
              if (vname.last.isDigit)
                List(Symbol(trim_final_digits(vname)), Symbol(statvname), Symbol(trim_final_digits(statvname)))
              else List(Symbol(statvname))
            } else {
              if (vname.last.isDigit)
                List(Symbol(trim_final_digits(vname)))
              else Nil
            }
          val xall_currents = allothervsyms.flatMap(x => csig.getOrDefault(x, Nil)) ::: all_currents
          // Type constructors, variables of the same type and postfix operations are not
          // conflicts; everything else under these names is.
          xall_currents.filterNot {
            case _: TyCo => true
            // variables of the same type do not conflict
            case e: Xov => e.typ == vtyp
            // postfix ops do not conflict
            case e: Op if e.postmethodfixp => true
            case _ => false
          }
        case pr: Proc =>
          // A procedure clashes with every entry under its symbol that is not === to it.
          all_currents.filterNot(_ === pr)
        case tyco: TyCo =>
          // A type constructor clashes only with unequal entries that are neither operations nor
          // variables.
          all_currents.filterNot(x => (x === tyco) || x.isInstanceOf[Op] || x.isInstanceOf[Xov])
      }
  }

  def add_current_entry[A <: Sigentry](entry: A) : Option[A] = {
    val sym = entry.entrysym
    val excluded = (entry.isInstanceOf[TyCo]) && (List(tuptycosym, funtycosym).contains(entry.asInstanceOf[TyCo].tycosym))
    // Function and tuple type constructors are interned but never put into the current signature,
    // and the caller still receives Some.
    if (excluded) {
      System.err.println("add_current_entry is trying to add " + entry)
      val eq_entry = add_cached_entry(entry)
      Some(eq_entry)
    } else {
      // Interning comes first, so the conflict list is computed for the shared instance, and the
      // comparison with List(eq_entry) can recognise the entry finding only itself.
      val eq_entry = add_cached_entry(entry)
      val all_currents = current_sig_entries(sym)
      val bad = bad_currents(eq_entry)
      // None means a real clash, and the current signature is left unchanged; the entry has still
      // been interned in cached_sig.
      if (bad.nonEmpty && bad != List(eq_entry)) {
        None
      } else {
        // Adding an entry that is already present changes nothing and sets no change flags.
        if(!eq_entry.memberOf(all_currents)) {
          current_sig.value.put(sym, eq_entry :: all_currents)
          if(eq_entry.isInstanceOf[Xov]) {
            val pfxv = eq_entry.asInstanceOf[Xov].prefixvar
            // Variables are also recorded in the type map through their prefixvar, which
            // current_vars_of_type and find_var_with_type_in_cursig read.
            current_sig.value.addToTypemap(pfxv)
          }
          set_currsig_changed(eq_entry)
        }
        Some(eq_entry)
      }
    }
  }

  /**
   * Same checks as add_current_entry, but it works on the given csig and never sets the rewrite
   * and forward change flags.
   */
  def add_csig_entry[A <: Sigentry](entry: A, csig: Currentsig) : Option[A] = {
    val sym = entry.entrysym
    val excluded = (entry.isInstanceOf[TyCo]) && (List(tuptycosym, funtycosym).contains(entry.asInstanceOf[TyCo].tycosym))
    if (excluded) {
      System.err.println("add_current_entry is trying to add " + entry)
      val eq_entry = add_cached_entry(entry)
      Some(eq_entry)
    } else {
      val eq_entry = add_cached_entry(entry)
      val all_currents = csig.getOrDefault(sym, Nil)
      val bad = bad_in_csig(eq_entry, csig)
      if (bad.nonEmpty && bad != List(eq_entry)) {
        None
      } else {
        if(!eq_entry.memberOf(all_currents)) {
          csig.put(sym, eq_entry :: all_currents)
          if(eq_entry.isInstanceOf[Xov]) {
            val pfxv = eq_entry.asInstanceOf[Xov].prefixvar
            csig.addToTypemap(pfxv)
          }
        }
        Some(eq_entry)
      }
    }
  }

  /**
   * Interns the entry and adds it to csig with no conflict check and no refusal of function or
   * tuple type constructors.
   */
  def add_csig_entry_unchecked(entry: Sigentry, csig: Currentsig) : Unit = {
    val sym = entry.entrysym
    val eq_entry = add_cached_entry(entry)
    val all_currents = csig.getOrDefault(sym, Nil)
    if(!eq_entry.memberOf(all_currents)) {
      csig.put(sym, eq_entry :: all_currents)
      if(eq_entry.isInstanceOf[Xov]) {
        val pfxv = eq_entry.asInstanceOf[Xov].prefixvar
        csig.addToTypemap(pfxv)
      }
    }

  }

  /**
   * Compares with ==, so an equal entry counts even if it is not the kept instance.
   */
  def entry_has_keepflag(e: Sigentry) : Boolean = keep_sig.getOrDefault(e.entrysym, Nil).exists(x => x == e)
  def kept_mv_entries(sym: Symbol) : List[Sigentry] = keep_mv_sig.getOrDefault(sym, Nil)
  /**
   * Applies fun to every operation in the current signature and skips all other entries; the order
   * follows the map's forEach.
   */
  def mapops(fun: Op => Unit): Unit = {
    val funnonop = (x:Sigentry) => {
      x match {
        case op: Op => fun(op)
        case _ => ()
      }
    }
    current_sig.value.forEach((sym, entries) => entries.foreach(funnonop))
  }

  /** The type constructor for n-tuples. */
  private val tuptyco_map = new mutable.LongMap[TyCo]()
  def mktuptyco(n: Int): TyCo = {
    // Tuples need at least two components, so arities 0 and 1 raise a Typeerror.
    if(n < 2) throw Typeerror(List("No typeconstructor for tuples with " + n + "arguments."))
    tuptyco_map.getOrElse(n.toLong,{
      val tuptyco = TyCo(tuptycosym, n)
      val eq_entry = add_cached_entry(tuptyco)
      tuptyco_map.put(n.toLong,eq_entry)
      eq_entry}
    )
  }

  private val tupconstr_map = new mutable.LongMap[Op]()
  def mktupconstr(n: Int): Op = {
    if(n < 2) throw Typeerror(List("No constructor for tuples with " + n + "arguments."))

    // For arity n the constructor has type A1 × … × An → (A1, …, An), using the type variables
    // from genTypeVars; for n = 2 this is A × B → A × B.
    val tupconstr = tupconstr_map.getOrElse(n.toLong,{
      val tyvars = genTypeVars(n)
      val tupconstrentry = Op(tupconstrsym,Type.mkfuntype(tyvars,Type.mktuptype(tyvars)),0,None)
      val eq_entry = add_cached_entry(tupconstrentry)
      tupconstr_map.put(n.toLong,eq_entry)
      eq_entry }
    )
    // The constructor is adjoined to the current signature on every call, including cache hits,
    // and without any conflict check.
    current_sig.value.cursigadjoin(tupconstrsym,tupconstr)
    tupconstr
  }

  /** The function modification operator for functions with n arguments. */
  private val modfun_rop_map = new mutable.LongMap[Op]
  /**
   * For n arguments the operator takes a function, n arguments and a new result value, and returns
   * the modified function. Its type variables are A1 to An plus A for the result. For n = 2 it is
   * (A1 × A2 → A) × A1 × A2 × A → (A1 × A2 → A). n must be at least 1.
   */
  def mkmodfun_rop(n: Int): Op = {
    if(n < 1)
      throw Typeerror(List("No function modification with " + n + "arguments."))
    val modfun_rop = modfun_rop_map.getOrElse(n.toLong,{
      val tyvar = typevara
      val tyvars = (1 to n).toList.map(i => Type.mktyov(Symbol(typevara_name + i.toString)))
      val funty = Type.mkfuntype(tyvars,tyvar)
      val modfunentry = Op(modfunsym,Type.mkfuntype(funty :: (tyvars :+ tyvar),funty),0,None)
      val eq_entry = add_cached_entry(modfunentry)
      modfun_rop_map.put(n.toLong,eq_entry)
      eq_entry
    })
    // As with tuple constructors, each call adjoins the cached operator to the current signature.
    current_sig.value.cursigadjoin(modfunsym,modfun_rop)
    modfun_rop
  }

  /**
   * Instantiates the modfun operator at a concrete function type. For Nat × Bool → Int the
   * instance type is (Nat × Bool → Int) × Nat × Bool × Int → (Nat × Bool → Int), since typeargs
   * holds the argument types followed by the result type.
   */
  def mkmodfun_op(funty: Type): InstOp = {
    if(!funty.funtypep) throw Typeerror(List("mkmodfun_op:" + funty.ppty + " is not a function type"))
    val mfop = mkmodfun_rop(funty.typelist.length)
    val mfity = Type.mkfuntype(funty :: funty.typeargs, funty)
    InstOp(mfop,mfity)
  }

  /**Make a selector for the m-th component of a n-tuple, e.g. _2(x*y*z)=y */
  private val tupsel_map = new mutable.LongMap[Op]
  def mktupsel(m: Int, n: Int): Op = {
    if(m < 1 || m > n || n < 2)
      throw Typeerror(List("No selector for component " + m + " of a tuple with " + n + "arguments."))
    // The key packs the tuple size and the component number; selecting _2 from a triple gives key
    // 3002. Keys stay distinct for every m up to 999.
    val mapidx = n * 1000 + m
    val sym = Symbol("_" + m.toString)
    val tupsel = tupsel_map.getOrElse(mapidx.toLong,{
      val tyvars = genTypeVars(n)
      val tyvar = tyvars(m-1)
      val tupty = Type.mktuptype(tyvars)
      // The selector maps the tuple type to the chosen component's type variable, so _2 on a
      // triple has type (A × B × C) → B.
      val selentry = Op(sym,Type.mkfuntype(List(tupty),tyvar),1,None)
      val eq_entry = add_cached_entry(selentry)
      tupsel_map.put(mapidx.toLong,eq_entry)
      eq_entry
    })
    current_sig.value.cursigadjoin(sym,tupsel)
    tupsel
  }

  /**Make an update operator for the m-th component of a n-tuple */
  private val tupupd_map = new mutable.LongMap[Op]
  def mktupupd(m: Int, n: Int): Op = {
    if(m < 1 || m > n || n < 2)
      throw Typeerror(List("No update for component " + m + " of a tuple with " + n + "arguments."))
    val mapidx = n * 1000 + m
    // Update operators are named "_m:=", the form that is_predef_opsym_ext and is_upd_ext parse.
    val sym = Symbol("_" + m.toString + ":=")
    val tupupd = tupupd_map.getOrElse(mapidx.toLong,{
      val tyvars = genTypeVars(n)
      val tyvar = tyvars(m-1)
      val tupty = Type.mktuptype(tyvars)
      // The updater takes the tuple and the new component and returns the tuple, so _1:= on a pair
      // has type (A × B) × A → A × B.
      val selentry = Op(sym,Type.mkfuntype(List(tupty,tyvar),tupty),-12,None)
      val eq_entry = add_cached_entry(selentry)
      tupupd_map.put(mapidx.toLong,eq_entry)
      eq_entry
    })
    current_sig.value.cursigadjoin(sym,tupupd)
    tupupd
  }

  /** Resets the current signature to a copy of the kept signature. */
  def reset_signature(csigdefined: Boolean = true): Unit = {
    current_sig_defined.value = csigdefined
    current_sig.value = empty_sig()
  }
  def empty_sig(): Currentsig = keep_sig.clone()
  /**
   * Builds a parser signature from the kept entries, passing an empty list to toParsersig.
   */
  def empty_parsersig(): Parsersig = keep_sig.toParsersig(Nil)

  /**
   * When the type map has no variables of this type, a new one is created through
   * Variables.get_new_var_for_type and returned in Some. Otherwise the first non-flexible variable
   * is returned, or None if every variable found is flexible.
   */
  def find_var_with_type_in_cursig(ty: Type, mk_current: Boolean): Option[Xov] = {
    val xovs = current_sig.value.getFromTypemap(ty, false)
    if (xovs.isEmpty) Some(Variables.get_new_var_for_type(ty,false, Nil, Nil, mk_current))
    else xovs.find(!_.flexiblep)
  }

  /** Sets rw_currsig_changed and fw_currsig_changed if the entry is a type constructor or an operation;
    * returns whether it did. */
  def set_currsig_changed(entry: Sigentry): Boolean =
    // Variables and procedures never set the flags.
    if (entry.isInstanceOf[TyCo] || entry.isInstanceOf[Op]) {
      InstallCode.rw_currsig_changed = true
      InstallCode.fw_currsig_changed = true
      true
    } else false

  /** The signature stored temporarily for load-spec. */
  var current_tmp_sig : Option[Currentsig] = None
  def setcurrenttmpsig(sig: Currentsig): Unit = {
    if(current_tmp_sig.isDefined)
      System.err.println("Warning: Overwriting current tmp sig")
    current_tmp_sig = Some(sig)
  }
  def resetcurrenttmpsig(): Unit = {
    if(current_tmp_sig.isEmpty)
      System.err.println("Warning: Resetting empty current tmp sig")
    current_tmp_sig = None
  }
  def currenttmpsig(): Currentsig = current_tmp_sig match {
    case Some(sig) => sig
    case None => throw Signatureerror(List("load-spec has no old sig stored"))
  }

  /**
   * Returns a copy, so changes to the result do not affect the installed signature.
   */
  def readcurrentsig(): Currentsig = current_sig.value.clone()

  /**
   * Builds a variable named by trim_final_digits of x's name, with x's type and flexibility, and
   * returns the interned instance from cached_sig.
   */
  def prefixvar(x:Xov): Xov = {
    val pfxsym = Symbol(trim_final_digits(x.xovsym.name))
    val pfxvar = Xov(pfxsym,x.typ,x.flexiblep)
    add_cached_entry(pfxvar)
  }

}
