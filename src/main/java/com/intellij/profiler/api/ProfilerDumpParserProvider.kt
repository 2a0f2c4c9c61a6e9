package com.intellij.profiler.api

import com.intellij.openapi.extensions.ExtensionPointName

/** Reads the dumps of one profiler format; [name] is the format's name. */
interface ProfilerDumpParserProvider {
  val name: String

  companion object {
    /**
     * Plug-ins register their providers under this id.
     */
    val EP_NAME: ExtensionPointName<ProfilerDumpParserProvider> = ExtensionPointName("com.intellij.profiler.dumpParserProvider")
  }
}

/**
 * Reads the extension point on each call, so the list follows plug-ins loaded or unloaded later.
 */
fun getProfilerDumpParserProviders(): List<ProfilerDumpParserProvider> = ProfilerDumpParserProvider.EP_NAME.extensionList
