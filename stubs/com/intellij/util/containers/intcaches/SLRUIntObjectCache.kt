// Stand-in for the host platform's segmented LRU cache with int keys.
package com.intellij.util.containers.intcaches

/**
 * A new key enters the probational segment; a second hit promotes it to the protected one. Entries pushed out of the
 * protected segment go back to probation, those pushed out of probation are evicted and handed to [onEvict].
 */
class SLRUIntObjectCache<V>(
  private val protectedSize: Int,
  private val probationalSize: Int,
  private val valueProvider: (Int) -> V,
  private val onEvict: (Int, V) -> Unit,
) {
  private val protectedSegment = LinkedHashMap<Int, V>(16, 0.75f, true)
  private val probationalSegment = LinkedHashMap<Int, V>(16, 0.75f, true)

  @Synchronized
  fun getOrCreate(key: Int): V {
    protectedSegment[key]?.let { return it }
    val probational = probationalSegment.remove(key)
    if (probational != null) {
      protectedSegment[key] = probational
      if (protectedSegment.size > protectedSize) {
        val eldest = protectedSegment.entries.first()
        protectedSegment.remove(eldest.key)
        putProbational(eldest.key, eldest.value)
      }
      return probational
    }
    val value = valueProvider(key)
    putProbational(key, value)
    return value
  }

  private fun putProbational(key: Int, value: V) {
    probationalSegment[key] = value
    if (probationalSegment.size > probationalSize) {
      val eldest = probationalSegment.entries.first()
      probationalSegment.remove(eldest.key)
      onEvict(eldest.key, eldest.value)
    }
  }

  @Synchronized
  fun values(): Collection<V> = protectedSegment.values + probationalSegment.values

  @Synchronized
  fun evictAll() {
    for ((key, value) in protectedSegment + probationalSegment) {
      onEvict(key, value)
    }
    protectedSegment.clear()
    probationalSegment.clear()
  }
}
