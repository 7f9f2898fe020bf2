/*
 * Maps a machine through a signature mapping field by field into a new Machine1. The cast of each
 * mapped declaration relies on it being an Opdeclaration0, whose mapping keeps that class. Thread
 * id and state variables go through apply_mapping_xov; usedsubmachines is carried over unchanged.
 */
package kiv.spec

import kiv.prog._
import kiv.parser.Machine1
import kiv.expr._

trait ApplyMappingMachine1 { this: Machine1 =>
  
  def apply_mapping(mapping : Mapping, genvars : List[Xov], actvars : List[Xov], hmap : Sigmap) : Machine1 = {
    new Machine1(name, asmtypeparams, 
             decllist map (_.apply_mapping(mapping, genvars, actvars).asInstanceOf[Opdeclaration0]), 
             threadid map (_ apply_mapping_xov hmap), 
             crash apply_mapping (mapping, genvars, actvars, hmap), 
             dataasmtype apply_mapping (mapping, genvars, actvars, hmap), 
             state map (_ apply_mapping_xov hmap), localstate map (_ apply_mapping_xov hmap), ghoststate map (_ apply_mapping_xov hmap), 
             options map (_ apply_mapping hmap), 
             availablesubmachines map (_ apply_mapping (mapping, genvars, actvars, hmap)),
             usedsubmachines)
  }
  
}
