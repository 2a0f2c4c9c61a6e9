// Stand-in for the host platform's indexing event log: events go to the debug log.
package com.intellij.util.indexing.events

import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.indexing.IndexedFile
import java.util.function.Supplier

object VfsEventsMerger {
  private val LOG = Logger.getInstance(VfsEventsMerger::class.java)

  @JvmStatic
  fun tryLog(eventName: String, file: IndexedFile, message: Supplier<String>) {
    if (LOG.isDebugEnabled) LOG.debug("$eventName ${file.file.path} ${message.get()}")
  }
}
