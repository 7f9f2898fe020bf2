/*
 * Records a named call, whether it locks, its Openrange and an optional VariableMapping.
 */
package kiv.dataasm.assertions

class AuxiliaryCall(val name : String, val lockCall : Boolean, val openrange : Openrange,
                    val variables : Option[VariableMapping]){

}
