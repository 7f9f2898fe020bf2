/*
 * Parsed record holding export and import pre-types with their Type counterparts, a pre-formula,
 * an optional pre-procedure, and the located with keyword.
 */
package kiv.parser

import kiv.expr.Type
import zentelio.printer.StringAndLocation

case class PreAbstrRelation(exportpretype: PreType,
                            importpretype: PreType,
                            exporttype: Type,
                            importtype: Type,
                            preabsfma: PreExpr,
                            opteqproc: Option[PreProc],
                            withkeyword: StringAndLocation)
