// Stand-in for the host platform's UI predicates that steer enabled and visible states.
package com.intellij.ui.layout

/**
 * Predicates that report through listeners: a combined predicate re-evaluates both sides whenever
 * either side reports, and not() inverts each reported value.
 */
abstract class ComponentPredicate : () -> Boolean {
  abstract fun addListener(listener: (Boolean) -> Unit)

  fun not(): ComponentPredicate = object : ComponentPredicate() {
    override fun invoke(): Boolean = !this@ComponentPredicate()
    override fun addListener(listener: (Boolean) -> Unit) = this@ComponentPredicate.addListener { listener(!it) }
  }

  infix fun and(other: ComponentPredicate): ComponentPredicate = combine(other) { a, b -> a && b }
  infix fun or(other: ComponentPredicate): ComponentPredicate = combine(other) { a, b -> a || b }

  private fun combine(other: ComponentPredicate, op: (Boolean, Boolean) -> Boolean): ComponentPredicate = object : ComponentPredicate() {
    override fun invoke(): Boolean = op(this@ComponentPredicate(), other())
    override fun addListener(listener: (Boolean) -> Unit) {
      this@ComponentPredicate.addListener { listener(invoke()) }
      other.addListener { listener(invoke()) }
    }
  }

  companion object {
    private fun constant(value: Boolean) = object : ComponentPredicate() {
      override fun invoke(): Boolean = value
      override fun addListener(listener: (Boolean) -> Unit) = Unit
    }
  }
}
