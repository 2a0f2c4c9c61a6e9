// Stand-in for the host platform's pooled executors: a bounded executor is a fixed pool of daemon threads.
package com.intellij.util.concurrency

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

object AppExecutorUtil {
  @JvmStatic
  @Suppress("UNUSED_PARAMETER")
  fun createBoundedApplicationPoolExecutor(name: String, backendExecutor: Executor, maxThreads: Int): ExecutorService {
    val count = AtomicInteger()
    // Ignores backendExecutor; the platform's version runs tasks on it.
    return ThreadPoolExecutor(maxThreads, maxThreads, 1, TimeUnit.SECONDS, LinkedBlockingQueue()) { runnable ->
      Thread(runnable, "$name ${count.incrementAndGet()}").apply { isDaemon = true }
    }
  }
}
