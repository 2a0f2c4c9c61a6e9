package com.intellij.profiler.dtrace

/** Where the profiler's executable is, how often it samples, and what it is always given. */
class SimpleProfilerSettingsState {
  /**
   * Null until a path is set.
   */
  var executablePath: String? = null
  var samplingFrequency: Int = 0
  var defaultCmdArgs: MutableList<String> = mutableListOf()
}

/** A DTrace program and the command line that runs it against a process. */
class DTraceScript(val executablePath: String, val cmdArgs: List<String>, val script: String) {
  /** `dtrace <args> -p <pid> -n <script>`; empty arguments are dropped. */
  fun generateFullCmd(pid: Int): List<String> =
    listOf(executablePath) + cmdArgs.filter { it.isNotEmpty() } + listOf("-p", pid.toString(), "-n", script)
}

/** Opens the DTrace settings page on the shared settings. */
class DTraceConfigurableProvider {
  /**
   * Each call makes a new page, and every page edits the same defaultDTraceSettings object.
   */
  fun createConfigurable(): DTraceConfigurable = DTraceConfigurable(defaultDTraceSettings)
}
