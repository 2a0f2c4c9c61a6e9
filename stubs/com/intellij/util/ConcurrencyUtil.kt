// Stand-in for the host platform's executor helpers.
package com.intellij.util

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object ConcurrencyUtil {
  /** One daemon thread named [name], kept while there is work. */
  @JvmStatic
  fun newSingleThreadExecutor(name: String): ThreadPoolExecutor =
    ThreadPoolExecutor(1, 1, 1, TimeUnit.MINUTES, LinkedBlockingQueue()) { r -> Thread(r, name).apply { isDaemon = true } }
}
