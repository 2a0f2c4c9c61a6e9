// Stand-in for the host platform's collection factory.
package com.intellij.util.containers

import java.util.concurrent.ConcurrentHashMap

object CollectionFactory {
  /** A thread-safe map; this stand-in keeps its entries strongly. */
  @JvmStatic
  fun <K : Any, V : Any> createConcurrentSoftMap(): MutableMap<K, V> = ConcurrentHashMap()
}
