// Stand-in for the host platform's executor for blocking I/O.
package com.intellij.execution.process

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ProcessIOExecutorService {
  @JvmField
  val INSTANCE: ExecutorService = Executors.newCachedThreadPool { runnable ->
    Thread(runnable, "I/O pool").apply { isDaemon = true }
  }
}
