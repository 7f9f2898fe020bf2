/*
 * Adds tests to Expr that all require leading_seq_stm_phi to satisfy whilep, and differ only in
 * the outer check: diap or sdiap, boxp, WPFmap, or diap alone.
 */
package kiv.rule

import kiv.expr._


trait WhileRulesExpr{self: Expr  =>
   def while_r_withbound_test_phi = (self.diap || self.sdiap ) && self.leading_seq_stm_phi.whilep
   def while_r_withoutbound_test_phi = self.boxp && self.leading_seq_stm_phi.whilep
   def while_r_test_phi = self.WPFmap && self.leading_seq_stm_phi.whilep
   def omega_r_test_phi = (self.diap || self.sdiap) && self.leading_seq_stm_phi.whilep
   def omega_l_test_phi = self.diap && self.leading_seq_stm_phi.whilep

}
