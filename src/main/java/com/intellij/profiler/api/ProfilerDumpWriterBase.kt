package com.intellij.profiler.api

import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressIndicator
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/** Writes the dump of a session named [name] that was taken at [timestamp]. */
abstract class ProfilerDumpWriterBase(val name: String, val timestamp: Long, val extension: String?) : ProfilerDumpWriter {
  /** The session's name and time, e.g. "app_2024_05_01_101500", with [extension] if there is one. */
  val dumpFileName: String
    get() = name + "_" + SimpleDateFormat("yyyy_MM_dd_HHmmss").format(Date(timestamp)) + (extension?.let { ".$it" } ?: "")

  /**
   * write calls this with an indicator that is never cancelled.
   */
  abstract fun writeDump(outputFile: File, indicator: ProgressIndicator)

  override fun write(file: File) = writeDump(file, EmptyProgressIndicator())
}
