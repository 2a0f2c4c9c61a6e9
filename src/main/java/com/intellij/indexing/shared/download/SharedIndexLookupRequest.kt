package com.intellij.indexing.shared.download

import com.intellij.openapi.diagnostic.Logger
import org.jetbrains.annotations.Nls

/**
 * One logger category for the whole download package, so its debug output is switched on together.
 */
internal val downloadLogger: Logger = Logger.getInstance("#com.intellij.indexing.shared.download")

/**
 * What is looked up on the index server: a kind (`project`, `jdk`, ...) and the chunk's name.
 */
data class SharedIndexLookupRequest(
  val kind: String,
  val chunkName: String,
  @Nls val presentableChunkName: String = chunkName,
)
