/*
 * Helpers for checking whether a process is alive and for stopping a process started under sudo.
 * killSudoProcessTreeSync uses getChildrenProcessIDs, which parses ps output, to find the direct
 * children of the sudo process. It signals each child through sudoSendSignal with the password,
 * then signals the sudo process itself if it is still running.
 */
package com.intellij.profiler

import com.intellij.execution.process.UnixProcessManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.profiler.sudo.SendResult
import com.intellij.profiler.sudo.sudoSendSignal
import java.util.StringTokenizer

private val LOG = Logger.getInstance("#com.intellij.ide.profiler.dummy.ProcessUtil")

fun isProcessAlive(pid: Int) = ProcessHandle.of(pid.toLong()).isPresent()

/**
 * Returns false only when the last signal, sent to a still-alive sudo process, reports FAILED.
 * Results of signalling the children are ignored, and a sudo process that has already exited
 * counts as success.
 */
fun killSudoProcessTreeSync(process: Process, sudoPassword: String, signal: Int = 9): Boolean {
  val sudoPid = process.pid().toInt()

  val children = getChildrenProcessIDs(sudoPid)
  if (children.isEmpty()) {
    LOG.warn("Can't find children of process ${sudoPid} (sudo process)")
  }
  else if (children.size > 1) {
    LOG.warn("Too many children of process ${sudoPid}: $children. Will kill all of them anyway")
  }

  children.forEach {
    sudoSendSignal(it, signal, sudoPassword)
  }

  // The children are signalled first, so the sudo process may exit on its own before this check.
  return if (process.isAlive) {
    // the sudo process itself is still running, so signal it directly
    sudoSendSignal(sudoPid, signal, sudoPassword) != SendResult.FAILED
  }
  else {
    true
  }
}

/**
 * Collects only direct children of myPid, not grandchildren; an empty list means ps showed no
 * matching line.
 */
fun getChildrenProcessIDs(myPid: Int): List<Int> {
  val list = mutableListOf<Int>()
  UnixProcessManager.processPSOutput(UnixProcessManager.getPSCmd(false)) { line ->
    val st = StringTokenizer(line, " ")
    val parentPid: Int? = st.nextToken().toIntOrNull()
    val pid: Int? = st.nextToken().toIntOrNull()
    if (parentPid != null && parentPid == myPid && pid != null) {
      list.add(pid)
    }
    // Returning true lets processPSOutput keep feeding the remaining lines.
    true
  }

  return list
}
