package kiv.signature

import kiv.heuristic.PatternEntry

/** The signature of a heuristic's pattern entry; no member of it is called. */
trait CurrentsigPatternEntry { self: PatternEntry => }
