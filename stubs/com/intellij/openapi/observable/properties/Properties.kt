// Stand-in for the host platform's observable properties: values whose listeners and dependants follow each change.
package com.intellij.openapi.observable.properties

import java.util.concurrent.CopyOnWriteArrayList

interface ObservableProperty<T> {
  fun get(): T
  fun afterChange(listener: (T) -> Unit)
}

interface ObservableMutableProperty<T> : ObservableProperty<T> {
  fun set(value: T)
}

open class AtomicProperty<T>(initial: T) : ObservableMutableProperty<T> {
  @Volatile
  private var value: T = initial
  private val listeners = CopyOnWriteArrayList<(T) -> Unit>()

  override fun get(): T = value

  override fun set(value: T) {
    this.value = value
    listeners.forEach { it(value) }
  }

  override fun afterChange(listener: (T) -> Unit) {
    listeners.add(listener)
  }
}

class GraphProperty<T> internal constructor(initial: T) : AtomicProperty<T>(initial) {
  /** Sets this property to [update]'s result whenever [parent] changes. */
  fun <P> dependsOn(parent: ObservableProperty<P>, update: () -> T) = parent.afterChange { set(update()) }
}

class PropertyGraph {
  fun <T> property(initial: T): GraphProperty<T> = GraphProperty(initial)
}
