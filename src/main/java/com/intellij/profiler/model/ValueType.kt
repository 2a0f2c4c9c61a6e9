/*
 * Values attached to call tree nodes, either one Long or a baseline/new pair for comparing two
 * profiles. Addition and subtraction work only between the same variant and throw
 * IllegalArgumentException otherwise. ofCall picks the variant for a given call.
 */
package com.intellij.profiler.model

import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.model.diff.produceDiffDependentValue

sealed interface ValueType {
  val value: Long

  val default: ValueType

  val isZero: Boolean

  operator fun plus(other: ValueType): ValueType

  operator fun minus(other: ValueType): ValueType

  @JvmInline
  value class Regular(override val value: Long) : ValueType {
    override val default: Regular
      get() = DEFAULT

    override val isZero: Boolean
      get() = value == DEFAULT.value

    override operator fun plus(other: ValueType): ValueType {
      require(other is Regular)
      return Regular(value + other.value)
    }

    override operator fun minus(other: ValueType): ValueType {
      require(other is Regular)
      return Regular(value - other.value)
    }

    companion object {

      private val DEFAULT = Regular(0L)
    }
  }

  class Diff(val baselineValue: Long, val newValue: Long) : ValueType {
    override val default: Diff
      get() = DEFAULT

    /**
     * Both sides must be zero, so Diff(7, 7) has value 0 but is not zero.
     */
    override val isZero: Boolean
      get() = baselineValue == DEFAULT.baselineValue && newValue == DEFAULT.newValue

    /**
     * The change from baseline: baseline 10 and new 15 give 5; a drop gives a negative value.
     */
    override val value: Long
      get() = newValue - baselineValue

    override operator fun plus(other: ValueType): ValueType {
      require(other is Diff)
      // Componentwise: Diff(1, 2) + Diff(3, 5) gives Diff(4, 7).
      return Diff(baselineValue + other.baselineValue, newValue + other.newValue)
    }

    override operator fun minus(other: ValueType): ValueType {
      require(other is Diff)
      return Diff(baselineValue - other.baselineValue, newValue - other.newValue)
    }

    companion object {
      private val DEFAULT = Diff(0, 0)
    }
  }

  companion object {
    /**
     * The first two lambdas wrap raw counts as Regular or Diff; the third ignores its arguments
     * and returns the call's wrappedValue after casting it to
     * CommonTransformationsProxyCallTreeNode.
     */
    fun ofCall(call: CallWithValue<out BaseCallStackElement?>): ValueType {
        return call.produceDiffDependentValue(
          { Regular(it) },
          { baseline, l -> Diff(baseline, l) }
        ) { a, b -> (call as CommonTransformationsProxyCallTreeNode<BaseCallStackElement>).wrappedValue }
    }
  }
}
