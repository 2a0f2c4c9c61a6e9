// Stand-in for the host platform's debugger: the current debug session of a project and where it is suspended; there is none until a debugger starts one.
package com.intellij.xdebugger

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** A place in a source file: its 0-based line. */
interface XSourcePosition {
  val file: VirtualFile
  val line: Int
}

/** A running debug session. */
interface XDebugSession {
  /** Where execution is suspended; null while it runs. */
  val currentPosition: XSourcePosition?
}

@Service(Service.Level.PROJECT)
class XDebuggerManager {
  @Volatile
  var currentSession: XDebugSession? = null

  companion object {
    @JvmStatic
    fun getInstance(project: Project): XDebuggerManager = project.service()
  }
}
