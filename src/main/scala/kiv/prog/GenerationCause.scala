/*
 * Abstract base whose only behaviour comes from ApplyMorphismGenerationCause.
 */
package kiv.prog

import kiv.spec._

abstract class GenerationCause extends ApplyMorphismGenerationCause{
}
