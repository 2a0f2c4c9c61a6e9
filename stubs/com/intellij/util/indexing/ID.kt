// Stand-in for the host platform's index identifier: one instance per name.
package com.intellij.util.indexing

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class ID<K, V> private constructor(val name: String, val uniqueId: Int) {
  override fun toString(): String = name

  companion object {
    private val ids = ConcurrentHashMap<String, ID<*, *>>()
    /**
     * Numbers restart from 1 in each run here; the platform keeps them across sessions.
     */
    private val nextId = AtomicInteger(1)

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <K, V> create(name: String): ID<K, V> = ids.computeIfAbsent(name) { ID<K, V>(it, nextId.getAndIncrement()) } as ID<K, V>

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <K, V> findByName(name: String): ID<K, V>? = ids[name] as ID<K, V>?
  }
}
