// Stand-in for the AI service's request attributes: typed values by key.
package ai.grazie.utils.attributes

class Attributes(private val values: Map<Key<*>, Value> = emptyMap()) {
  class Key<T>(val name: String) {
    override fun toString(): String = name
  }

  sealed class Value {
    data class Double(val value: kotlin.Double) : Value()
  }

  fun put(key: Key<*>, value: Value): Attributes = Attributes(values + (key to value))

  operator fun get(key: Key<*>): Value? = values[key]
}
