/*
 * Holds a lock and a key, each as a parameter type and index, all mutable Ints.
 */
package kiv.dataasm.assertions

class VariableMapping(var lockParameterType : Int,
                      var lockIndex : Int,
                      var keyParameterType : Int,
                      var keyIndex : Int){

}
