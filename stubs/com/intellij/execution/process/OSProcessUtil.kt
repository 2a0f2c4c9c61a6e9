// Stand-in for the host platform's process helpers.
package com.intellij.execution.process

object OSProcessUtil {
  @JvmStatic
  fun getCurrentProcessId(): Int = ProcessHandle.current().pid().toInt()
}
