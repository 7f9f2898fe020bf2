/*
 * Translates a scalameta syntax tree of one `def` into KIV parser pre-syntax: a procedure
 * declaration with formal parameter lists and a body program. `treedefToKIV` is the entry point.
 * It installs a `Parse` instance in the shared `parser` field, classifies the parameters through
 * `paramsToFpl` and its helpers, and converts the body recursively with `treeToPExpr` and
 * `listToPrePExpr`. Every name lookup goes through `parser.sigtype`, so results depend on the
 * signature of the parser installed last. Failures are printed to stderr and thrown as
 * `Parsererror` carrying a location taken from the tree position.
 */
package kiv.scalaparse

import zentelio.util.Parsererror
import zentelio.printer.{Location, StringAndLocation, SymbolAndLocation, ZeroLocation}
import kiv.parser._
import kiv.signature.{Parsersig, GlobalSig}
import scala.meta._

object scalaToKiv {

   /**
    * Built once when the object is initialised, from the current global signature; it only feeds
    * the default parser below.
    */
   val parserSig : Parsersig = GlobalSig.readcurrentsig.toParsersig(List())
   /**
    * Every conversion helper reads this field rather than taking a parser argument, so
    * `treedefToKIV` replaces it before doing any work.
    */
   var parser : Parse = new Parse(List(),Map(),parserSig)
	/**
	 * Maps Scala spellings to KIV symbols: `xs.length` becomes the `#` operator applied to `xs`,
	 * `Nil` becomes `[]`, and `==` becomes `=`.
	 */
	val spezFunc : Map[String, String] = Map("length" -> "#","Nil" -> "[]", "==" -> "=")

   // Its result type is `Nothing`, so a call can stand as the value of any match branch, whatever
   // type that branch must produce.
   def throwerror(str:String, loc:Location) = {System.err.println(str); throw Parsererror(str,loc)}

   def setParser(pa: Parse) = parser = pa

   // Start line, column and character offset come straight from the tree position; the length is
   // end minus start, so a tree spanning offsets 10 to 17 has length 7.
   def TreeToLocation(ttree: Tree): Location = {
      val num = ttree.pos.end - ttree.pos.start
      return Location(ttree.pos.startLine,ttree.pos.startColumn,ttree.pos.start,num)
   }

   // The name must have a signature kind that allows use as an operator; only then does the parser
   // build the operator node.
   def SymbolToPreOp(sym : String, loc : Location): PreOp = {
      val num = parser.sigtype(sym)
      if(!Sigmvtype.is_possible_op(num)) throwerror(sym + "is not a valid symbol" , loc)
      parser.mk_op(sym,loc)
   }

   def NameToString(tyname : Tree,loc : Location): String = tyname match {
      case t:scala.meta.Type.Name => t.value
      case _ => throwerror("Error Name To String",loc)
   }

   // The location comes from the name tree itself; the passed `loc` is used only in the error.
   def NameToTyCoName(tname : Tree,loc : Location) : SymbolAndLocation = tname match {
      case tyname : scala.meta.Type.Name => SymbolAndLocation(Symbol(tyname.value),TreeToLocation(tname))
      case _ => throwerror("Error Name To TyCoName",loc)
   }

   // Strips a `Ref[T]` or `Out[T]` wrapper and converts `T`; only the first type argument is read,
   // and `reftypep`/`outtypep` have already checked that there is exactly one.
   def varouttypeDefToPreType(tpd : Type,loc : Location) : PreType = tpd match {
      case scala.meta.Type.Apply.After_4_6_0(tyco,targs) => typeDefToPreType(scala.meta.typeArgsToValues(targs).head,loc)
      case _ => throwerror("Error in varouttypeDefToPreType",loc)
   }

   // A bare name becomes a constructor of arity 0 with no arguments; `List[Int]` becomes
   // `PreTyAp(PreTyCo(List,1),[Int])`, with the arity equal to the number of type arguments, each
   // converted recursively.
   def typeDefToPreType(tpd : Type, loc : Location) : PreType = tpd match {
      case tname:scala.meta.Type.Name => PreTyAp(PreTyCo(NameToTyCoName(tname,TreeToLocation(tname)),0),List())
      case scala.meta.Type.Apply.After_4_6_0(tyco,targs) =>
			val tyargdefs : List[Type] = scala.meta.typeArgsToValues(targs).toList
			val tyconame = NameToTyCoName(tyco,loc)
			val tyargs : List[PreType] = tyargdefs.map(typeDefToPreType(_,loc))
			PreTyAp(PreTyCo(tyconame,tyargs.length),tyargs)
      case _ => throwerror("Error Type Def to PreType",loc)
   }

   // Case order matters: a call on a selection `x.f(a)` must be tried before the general
   // `Term.Apply` case, and the if-without-else pattern before the general if.
   def treeToPExpr(tree : Tree) : PrePExpr =  {
      val loc = TreeToLocation(tree)
      tree match {
         // An empty block is turned into the `skip` program.
         case Term.Block.Initial(stats) => if (stats.isEmpty) PreAtomProg("skip", loc) else listToPrePExpr(stats)
         // scalameta represents a missing else branch as a `Lit.Unit`, which maps here to a
         // `PreIf` whose else parts are `None`.
         case Term.If.After_4_4_0(test, thenB,Lit.Unit(),List()) => PreIf(StringAndLocation("if",loc),treeToPExpr(test),
           StringAndLocation("then",ZeroLocation),treeToPExpr(thenB),None,None)
         case Term.If.After_4_4_0(test, thenB,el,List()) => PreIf(StringAndLocation("if",loc),treeToPExpr(test),
           StringAndLocation("then",ZeroLocation),treeToPExpr(thenB),Some(StringAndLocation("else",ZeroLocation)),Option(treeToPExpr(el)))
         case Term.While.Initial(bed,thenA) => PreWhile(StringAndLocation("while",loc),treeToPExpr(bed),
           StringAndLocation("do",ZeroLocation),treeToPExpr(thenA))
         // `x.f(a,b)`, where `f` may be used as a method, becomes `f` applied to `[x,a,b]`, with
         // the receiver as the first argument.
         case Term.Apply.After_4_6_0(Term.Select.Initial(expr, ename: scala.meta.Term.Name), params) =>
           val x = ename.toString
           if (Sigmvtype.is_possible_method(parser.sigtype(x))) {
              val list = scala.meta.termArgsToValues(params).map(treeToPExpr(_))
              var pexpr: List[PrePExpr] = List(treeToPExpr(expr))
              pexpr = pexpr:::list
              AnyPreAp(SymbolToPreOp(x,loc),pexpr)
           }
           else throwerror(x + " is no methodfix Function" , loc)
          // A selection without arguments is a postfix use: `xs.length` becomes `#(xs)`; any other
          // name must be allowed as a postfix symbol.
          case Term.Select.Initial(expr, ename: scala.meta.Term.Name) =>
            val x = ename.toString
            if (spezFunc.contains(x)) AnyPreAp(SymbolToPreOp(spezFunc(x),loc),List(treeToPExpr(expr)))
            else if (Sigmvtype.is_possible_postfix(parser.sigtype(x))) AnyPreAp(SymbolToPreOp(x,loc),List(treeToPExpr(expr)))
            else throwerror(x + " is no postfix Function" , loc)
         // Only matches infix use with no type arguments and exactly one right operand, e.g. `a +
         // b`; other infix shapes fall through to the final error case.
         case Term.ApplyInfix.After_4_6_0(x, f: scala.meta.Term.Name, Type.ArgClause.Initial(Nil), Term.ArgClause.Initial(List(y), None)) =>
            //INSTOP
            val instop = if(f.toString == "==") SymbolToPreOp(spezFunc("=="),loc) else SymbolToPreOp(f.toString,loc)
            val xval = x.toString()
            AnyPreAp(instop,List(treeToPExpr(x),treeToPExpr(y)))
         // The left side is converted like any expression and must satisfy `preexprp`; the
         // assignment becomes a parallel assignment with a single pair.
         case Term.Assign.Initial(va,expr) =>
           val lhs = treeToPExpr(va)
           if(!lhs.preexprp) throwerror("left hand side of an assignment must be an access form",loc)
           PreParasg1(List(PreAsg(lhs.asInstanceOf[PreExpr],treeToPExpr(expr))))
         case Term.Return.Initial(expr) =>
           PreReturnProg(StringAndLocation("return",loc),None,Option(treeToPExpr(expr)),List())
         // Any other application `f(args)`: when `f` names a procedure, a call is built; otherwise
         // `f` itself is converted and applied to the arguments.
         case Term.Apply.After_4_6_0(expr,params) =>
           val lo = TreeToLocation(expr)
           // sigtype 4: the name is a procedure, so this is a call
           if(parser.sigtype(expr.toString()) == 4){
              val symloc = SymbolAndLocation(Symbol(expr.toString()),lo)
              val preproc = parser.mkparsedpreproc(symloc)
              parser.mk_call(None,preproc,scala.meta.termArgsToValues(params).toList.map(treeToPExpr(_)))
           }
           else AnyPreAp(treeToPExpr(expr),scala.meta.termArgsToValues(params).toList.map(treeToPExpr(_)))
         // `Nil` becomes the `[]` operator; every other plain name is treated as a variable.
         case Term.Name(name) =>
            val nam = name
            nam match{
               case "Nil" => funToPreOp(nam,loc)
               case _ =>  paramToPreXov(nam,loc)
            }
         // Integer literals become natural-number constants via `BigInt`.
         case Lit.Int(num) => parser.mk_numnat(BigInt(num),None,loc)
         case Lit.Char(chr) =>
            val strloc = StringAndLocation(chr.toString,loc)
            parser.mk_numchar(strloc)
         case Lit.String(str) =>
            val strloc = StringAndLocation(str,loc)
            parser.mk_numstring(strloc)
         case _ => throwerror("Error Tree to PreExpr",loc)

      }
    }

   // Only names that are keys of `spezFunc` are accepted; `treeToPExpr` calls this only for `Nil`.
   def funToPreOp(nam : String, loc : Location) : PreOp = {
      val x = nam
      x match {
         case _ if spezFunc.contains(x) => SymbolToPreOp(spezFunc(x),loc)
         case _ => throwerror("Symbol is not a valid Symbol",loc)

      }
   }

   // A name already usable as a variable reuses the parser's variable. An unknown name, or one
   // that denotes a sort, gets a fresh variable. Any other kind is rejected.
   def paramToPreXov(nam: String,loc : Location) : PreAnyXov = {
      val strloc = StringAndLocation(nam,loc)
      val sigty = parser.sigtype(nam)
      val expr : PreExpr = if (Sigmvtype.is_possible_xov(sigty)) parser.mkparsedprexov(strloc,None)
      else if (sigty == Sigmvtype.UNKNOWN || sigty == Sigmvtype.SORT) parser.newprexov(strloc,None)
      else throwerror(nam +" is not a legal xov",loc)
      expr.asInstanceOf[PreAnyXov]
   }

   // a val/var definition becomes a let whose body is the rest of the statements
   def listToPrePExpr(li : List[scala.meta.Stat]) : PrePExpr = {
      // Callers pass at least one statement. Each step consumes the head, and `li.tail` is
      // non-empty here because the length exceeds 1. A `val` or `var` left as the last statement
      // reaches `treeToPExpr`, which has no case for definitions and so raises an error.
      if(li.length == 1) return treeToPExpr(li(0))
      val in = StringAndLocation("in",ZeroLocation)
      li.head match {
       // `val (a,b) = (e1,e2)` becomes `let a = e1, b = e2 in rest`; patterns and tuple elements
       // are paired by position, so their counts must match.
       case Defn.Val.Initial(mods,List(Pat.Tuple.Initial(patsnel)),None,Term.Tuple.Initial(expr)) =>
         val loc = TreeToLocation(patsnel.head)
         if (mods.nonEmpty) throwerror("No modifiers allowed for parameter of def", loc)
         if (patsnel.length != expr.length) throwerror("wrong number of arguments for the variables",loc)
         val pre = paramToPreXov(patsnel.head.toString(),loc)
         var list = List(PreVardecl(pre.asInstanceOf[PreExpr],treeToPExpr(expr.head)))
         for (x <- 1 until patsnel.length){
           val loc = TreeToLocation(patsnel(x))
           val pre = paramToPreXov(patsnel(x).toString(),loc)
           list = List.concat(list,List(PreVardecl(pre.asInstanceOf[PreExpr],treeToPExpr(expr(x)))))
         }
         PreLet(StringAndLocation("let",loc),PreVdl1(list),in,listToPrePExpr(li.tail))
       // Same as the tuple `val` case, for `var (a,b) = (e1,e2)`.
       case Defn.Var.After_4_7_2(mods,List(Pat.Tuple.Initial(patsnel)),None,Term.Tuple.Initial(expr)) =>
         val loc = TreeToLocation(patsnel.head)
         if (mods.nonEmpty) throwerror("No modifiers allowed for parameter of def", loc)
         if (patsnel.length != expr.length) throwerror("wrong number of arguments for the variables",loc)
         val pre = paramToPreXov(patsnel.head.toString(),loc)
         var list = List(PreVardecl(pre.asInstanceOf[PreExpr],treeToPExpr(expr.head)))
         for (x <- 1 until patsnel.length){
           val loc = TreeToLocation(patsnel(x))
           val pre = paramToPreXov(patsnel(x).toString(),loc)
           list = List.concat(list,List(PreVardecl(pre.asInstanceOf[PreExpr],treeToPExpr(expr(x)))))
         }
         PreLet(StringAndLocation("let",loc),PreVdl1(list),in,listToPrePExpr(li.tail))

       // `val x = e` becomes `let x = e in rest`.
       case Defn.Val.Initial(mods,List(patsnel),None,expr) =>
         val loc = TreeToLocation(patsnel)
         if (mods.nonEmpty) throwerror("No modifiers allowed for parameter of def", loc)
         val pre = paramToPreXov(patsnel.toString(),loc)
         PreLet(StringAndLocation("let",loc),PreVdl1(List(PreVardecl(pre.asInstanceOf[PreExpr],treeToPExpr(expr)))),in,listToPrePExpr(li.tail))
       // `var x = e` translates exactly like `val x = e`.
       case Defn.Var.After_4_7_2(mods,List(patsnel),None,expr) =>
         val loc = TreeToLocation(patsnel)
         if (mods.nonEmpty) throwerror("No modifiers allowed for parameter of def", loc)
         val pre = paramToPreXov(patsnel.toString(),loc)
         PreLet(StringAndLocation("let",loc),PreVdl1(List(PreVardecl(pre.asInstanceOf[PreExpr],treeToPExpr(expr)))),in,listToPrePExpr(li.tail))
       // Any other statement is composed sequentially with the program built from the remaining
       // statements.
       case _ => PreComp(treeToPExpr(li.head),listToPrePExpr(li.tail))
     }
   }


   // True only for `Ref[...]`; `Ref[A,B]` raises an error instead of returning false.
   def reftypep(typ: Type): Boolean = {
      val loc = TreeToLocation(typ)
      typ match {
         case scala.meta.Type.Apply.After_4_6_0(tyco, targs) =>
            if (NameToString(tyco, loc) == "Ref") {
               if (scala.meta.typeArgsToValues(targs).length != 1)
                  throwerror("reference types Ref[.] must have a single argument", loc)
               true
            }
            else false
         case _ => false
      }
   }

   // Same test for the `Out` wrapper: `Out[T]` gives true, a wrong argument count raises an error.
   def outtypep(typ: Type): Boolean = {
      val loc = TreeToLocation(typ)
      typ match {
         case scala.meta.Type.Apply.After_4_6_0(tyco, targs) =>
            if (NameToString(tyco, loc) == "Out") {
               if (scala.meta.typeArgsToValues(targs).length != 1)
                  throwerror("output types Out[.] must have a single argument", loc)
               true
            }
            else false
         case _ => false
      }
   }

   // Leading `Ref` parameters become var parameters; at the first non-`Ref` parameter, the rest
   // are handed to `paramsToOut`.
   def paramsToVarOut(params: List[Tree]): (List[PreAnyXov], List[PreAnyXov]) =
      if (params.isEmpty) (List(), List())
      else {
         val loc1 = TreeToLocation(params(0))
         params(0) match {
            case Term.Param.Initial(_, _, None, _) =>
               throwerror("Type required for parameter of def", loc1)
            case Term.Param.Initial(mods, name, Some(tpe), expr) if reftypep(tpe) =>
               if (expr.nonEmpty) throwerror("No default value allowed for parameter of def", loc1)
               else if (mods.nonEmpty) throwerror("No modifiers allowed for parameter of def", loc1)
               val nam = name.toString
               val loc = TreeToLocation(params(0))
               val strloc = StringAndLocation(nam, loc)
               val sigty = parser.sigtype(nam)
               val prety = varouttypeDefToPreType(tpe,loc)
               // Same variable lookup as `paramToPreXov`, but the variable gets the unwrapped type
               // `T` of `Ref[T]`.
               val xexpr: PreExpr = if (Sigmvtype.is_possible_xov(sigty)) parser.mkparsedprexov(strloc, Some(prety))
               else if (sigty == Sigmvtype.UNKNOWN || sigty == Sigmvtype.SORT) parser.newprexov(strloc, Some(prety))
               else throwerror(nam + " is not a legal xov", loc)
               val prexov = xexpr.asInstanceOf[kiv.parser.PreAnyXov]
               val (vars, outs) = paramsToVarOut(params.tail)
               return (prexov :: vars, outs)
            case _ =>

               return (List(), paramsToOut(params))
         }
      }

   // Every remaining parameter must be `Out[T]`; a value or `Ref` parameter after an `Out` one
   // raises "found illegal param".
   def paramsToOut(params: List[Tree]): List[PreAnyXov] =
      if (params.isEmpty) List()
      else {
         val loc1 = TreeToLocation(params(0))
         params(0) match {
            case Term.Param.Initial(_, _, None, _) =>
               throwerror("Type required for parameter of def", loc1)
            case Term.Param.Initial(mods, name, Some(tpe), expr) if outtypep(tpe) =>
               if (mods.nonEmpty) throwerror("No modifiers allowed for parameter of def", loc1)
               else if (expr.nonEmpty) throwerror("No default value allowed for parameter of def", loc1)
               val nam = name.toString
               val loc = TreeToLocation(params(0))
               val strloc = StringAndLocation(nam, loc)
               val sigty = parser.sigtype(nam)
               val prety = varouttypeDefToPreType(tpe, loc)
               val xexpr: PreExpr = if (sigty == 2 || sigty == 6) parser.mkparsedprexov(strloc, Some(prety))
               else if (sigty == 0 || sigty == 1) parser.newprexov(strloc, Some(prety))
               else throwerror(nam + " is not a legal xov", loc)
               val prexov = xexpr.asInstanceOf[kiv.parser.PreAnyXov]
               return prexov :: paramsToOut(params.tail)
            case _ =>

               throwerror("found illegal param", loc1)
         }
      }

   // value parameters first, the remaining ones are var/out parameters
   def paramsToFpl(params: List[Tree]):PreFpl =
      // For `(a: Int, b: Ref[Int], c: Out[Int])` the result is `PreFpl([a],[b],[c])`; a value
      // parameter placed after a `Ref` one reaches `paramsToOut` and is rejected there.
      if (params.isEmpty) PreFpl(List(), List(), List())
      else {
         val loc1 = TreeToLocation(params(0))
         params(0) match {
            case Term.Param.Initial(_, _, None, _) =>
               throwerror("Type required for parameter of def", loc1)
            case Term.Param.Initial(mods, name, Some(tpe), expr) if  !reftypep(tpe) && !outtypep(tpe ) =>
               if (mods.nonEmpty) throwerror("No modifiers allowed for parameter of def", loc1)
               else if (expr.nonEmpty) throwerror("No default value allowed for parameter of def", loc1)
               val nam = name.toString
               val loc = TreeToLocation(params(0))
               val strloc = StringAndLocation(nam, loc)
               val sigty = parser.sigtype(nam)
               val prety = typeDefToPreType(tpe, loc)
               val xexpr: PreExpr = if (sigty == 2 || sigty == 6) parser.mkparsedprexov(strloc, Some(prety))
               else if (sigty == 0 || sigty == 1) parser.newprexov(strloc, Some(prety))
               else throwerror(nam + " is not a legal xov", loc)
               val prexov = xexpr.asInstanceOf[kiv.parser.PreAnyXov]
               // Converts the remaining parameters first, then prepends this value parameter,
               // which keeps the source order.
               val PreFpl(restvals,vars,outs) = paramsToFpl(params.tail)
               return PreFpl(prexov :: restvals,vars,outs)
            case _ =>
               val (vars,outs) = paramsToVarOut(params)
               return PreFpl(List(),vars, outs)
         }
      }

   // Accepts only a `def` with a single parameter-clause group; only the first term parameter
   // clause is read, and the declared return type `tpt` is not used.
   def treedefToKIV(defin:Stat,pa:Parse) : PreProcdecl = {
      // Installed before any conversion, because every helper reads the shared `parser` field.
      setParser(pa)
      val loc1 = TreeToLocation(defin)
      defin match {
         case Defn.Def.After_4_7_3(mods,name,List(Member.ParamClauseGroup.Initial(tparams, paramss)),tpt,body) =>
            if(mods.nonEmpty)
              throwerror("No modifiers allowed for parameter of def",loc1)
            if(tparams.nonEmpty)
              throwerror("No default value allowed for parameter of def",loc1)
            val paramdefs = scala.meta.termParamClauseToValues(paramss.head)
            val fpl = paramsToFpl(paramdefs)
            val bdy = body
            val kivbody = treeToPExpr(body)
            val determp = false
            val nam = name.toString
            val loc = TreeToLocation(name)
            // The procedure symbol comes from the def's name and is located at that name;
            // parameters and body have already been converted by this point.
            val proc = parser.mkparsedproc(Symbol(nam),Some(loc))
            val preproc = PreProc(proc,loc,false)
            PreProcdecl(preproc,fpl,kivbody)
         case _ => throwerror("Error TreeDef to Kiv",loc1)
      }
   }
}
