// Stand-in for the host platform's indexing diagnostics of shared index downloads: a no-op besides a debug line.
package com.intellij.util.indexing.diagnostic

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

object SharedIndexDiagnostic {
  private val LOG = Logger.getInstance(SharedIndexDiagnostic::class.java)

  @JvmStatic
  fun onIndexDownloaded(project: Project?, kind: String, chunkId: String, finishType: String, durationNanos: Long,
                        size: Long, unpackedSize: Long, generationTime: Long?) {
    if (LOG.isDebugEnabled) LOG.debug("$kind $chunkId $finishType in ${durationNanos}ns, $size/$unpackedSize bytes, generated $generationTime")
  }
}
