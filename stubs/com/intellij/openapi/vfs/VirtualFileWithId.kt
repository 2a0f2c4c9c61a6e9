// Stand-in for the host platform's virtual files that have a persistent id; ids are given per path for the session.
package com.intellij.openapi.vfs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

interface VirtualFileWithId {
  val id: Int

  companion object {
    private val ids = ConcurrentHashMap<String, Int>()
    private val nextId = AtomicInteger(1)

    fun idOf(path: String): Int = ids.computeIfAbsent(path) { nextId.getAndIncrement() }
  }
}
