/*
 * Maps an owner sort: the owner through the mapping; read, write and rely through the sigmap.
 */
package kiv.spec

import kiv.dataasm._

trait ApplyMappingOwnerSort { this: OwnerSort =>
  
  def apply_mapping(mapping : Mapping, hmap : Sigmap)  : OwnerSort =
    OwnerSort(owner apply_mapping_simple mapping, readp ap_hmap_op_simple hmap,
               writep ap_hmap_op_simple hmap, rely ap_hmap_op_simple hmap)

}
