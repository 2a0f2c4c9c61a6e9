package com.intellij.profiler

import java.io.BufferedReader

/** Reads profiler output one line at a time. */
abstract class LineByLineParser {
  abstract fun consumeLine(line: String)

  fun parse(reader: BufferedReader) {
    // Lines come without terminators, in order, on the calling thread; the reader is left open.
    reader.lineSequence().forEach { consumeLine(it) }
  }
}
