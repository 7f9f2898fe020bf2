package kiv.rewrite

/** Flags telling the rewriter and the forward rules that the current signature changed. */
object InstallCode {
  var rw_currsig_changed: Boolean = false
  var fw_currsig_changed: Boolean = false
}
