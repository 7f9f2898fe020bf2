/*
 * Declares abstract append and isin, and states list axioms about them as Axiom values. It also
 * gives app as recursive concatenation and MAXCUT, which splits a list into monotone runs. Each
 * axiom formula is evaluated to a Boolean when axioms is called.
 */
package kiv.scalaparse

abstract class polylist[A]{def append[A](x:List[A],y:List[A]):List[A];
           def isin[A](a:A,x:List[A]):Boolean;
           @usedfors(List("rich"))
           def axioms(x:List[A],a:A,b:A,y:List[A],z:List[A]) = List(
           Axiom("app-base",append(List(),y)==y,List("s")),
           Axiom("app-rec",append(a::x,y)==a::append(x,y)),
           Axiom("in-base",isin(a,List())==false),
       Axiom("in-rec",isin(a,b::x)==(a==b || isin(a,x))),           
       Axiom("ext",(x==y)==quant.all(((a:A)=>x.contains(a)==y.contains(a)))));

          def app(x:List[A],y:List[A]):List[A] = x match {
             case Nil => y
             case a::x0 => a::app(x0,y)
          }

      @usedfors(List("poly"))
          def appendrec(x:List[A],a:A,y:List[A],z:List[A]) = (append(a::x,y)==a::append(x,y));
   

          // Each run is either strictly rising or non-rising, and cut receives the end index of
          // each run after 0, so [1,2,3,2,1] gives [0,3,5]. x.head throws on an empty list.
          def MAXCUT(x : List[Int], cut : Out[List[Int]]) : Unit =
             {cut:=List(0);x.head;
              var m  = 0;
              var n = 1;

              while(n<x.length){
             if (x(m)<x(n)) {while(n<x.length  && x(n-1)<x(n)) {n=n+1;};
                                    cut:=cut.param:+n; m = n; n = m+1;}
              else {/*x(m)>=x(n)*/while(n<x.length  && x(n-1)>=x(n)) {n=n+1;};
                                    cut:=cut.param:+n; m = n; n = m+1;}
              };
              if (m<x.length) cut:=cut.param:+x.length
             }
 
}
