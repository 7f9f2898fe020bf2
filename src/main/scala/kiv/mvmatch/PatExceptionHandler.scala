/*
 * Pattern type for exception handlers: it mixes in direct and compiled instantiation and matching,
 * so it serves as a Pat of ExceptionHandler.
 */
package kiv.mvmatch

import kiv.prog.ExceptionHandler
import kiv.util.KivType

abstract class PatExceptionHandler extends KivType 
                              with ApplyPatMatchPatExceptionHandler 
                              with CompApplyPatMatchPatExceptionHandler
                              with PatMatchingPatExceptionHandler
                              with CompPatMatchingPatExceptionHandler
                              with Pat[ExceptionHandler]
