/*
 * Ties a fixed Proc to an Apl and a label, both reassignable.
 */
package kiv.dataasm.assertions

import kiv.prog.{Apl, Proc}

class Openrange(val proc : Proc, var apl : Apl, var label : String){

}
