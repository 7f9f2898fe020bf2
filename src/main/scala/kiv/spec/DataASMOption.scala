/*
 * Sealed base of data ASM options, mixing in mapping and morphism application.
 */
package kiv.spec

sealed abstract class DataASMOption extends ApplyMappingDataASMOption with ApplyMorphismDataASMOption
