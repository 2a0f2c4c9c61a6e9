package com.intellij.indexing.shared.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps one computed value per file until the file's time stamp or length changes.
 * Null results are kept too when [cacheNullValues] is set; otherwise they are computed again on the next call.
 */
abstract class VirtualFileCache<T : Any>(private val cacheNullValues: Boolean) : Disposable {
  private class Entry<T>(val timeStamp: Long, val length: Long, val value: T?)

  private val cache = ConcurrentHashMap<VirtualFile, Entry<T>>()

  protected abstract fun computeValue(file: VirtualFile): T?

  fun getOrComputeValue(file: VirtualFile): T? {
    val timeStamp = file.timeStamp
    val length = file.length
    val cached = cache[file]
    /**
     * Time stamp and length together decide freshness; a change in either recomputes the value.
     */
    if (cached != null && cached.timeStamp == timeStamp && cached.length == length) {
      return cached.value
    }
    /**
     * Concurrent callers may compute the same file twice, and the last write wins.
     */
    val value = computeValue(file)
    if (value != null || cacheNullValues) {
      cache[file] = Entry(timeStamp, length, value)
    }
    else {
      // Drops a stale entry, so an older value is not returned after a null result.
      cache.remove(file)
    }
    return value
  }
}
