/*
 * Loader entry giving a field count of six and a converter that casts array slots by index back
 * into an Opdeclaration0.
 */
package kiv.prog

object Opdeclaration1 {
  def convertLoad(): (Int, Array[Any] => Any) = (6,{
    case fields => {val declname = fields(0).asInstanceOf[String]
     val declprocdecl = fields(1).asInstanceOf[Procdecl]
     val decltype = fields(3).asInstanceOf[OperationType]
     val contract = fields(4).asInstanceOf[Option[OperationContract]]
     val declcomment = fields(5).asInstanceOf[String]
     Opdeclaration0(declname, declprocdecl, decltype, contract, declcomment)}})

}
