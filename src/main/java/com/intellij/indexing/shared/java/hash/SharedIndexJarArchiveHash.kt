package com.intellij.indexing.shared.java.hash

import com.intellij.indexing.shared.platform.hash.SharedIndexContentHash

/**
 * The hash of a jar entry: the SHA-1 of the whole jar followed by the entry's path in it.
 */
object SharedIndexJarArchiveHash : SharedIndexContentHash("jar-archive-entry", 1)
