package kiv.util

/** The base class of all data objects, under its kiv.util name (the same class as zentelio.util.KivType). */
type KivType = zentelio.util.KivType
