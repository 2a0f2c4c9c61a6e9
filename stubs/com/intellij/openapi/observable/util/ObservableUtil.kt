// Stand-in for the host platform's observable property helpers.
package com.intellij.openapi.observable.util

import com.intellij.openapi.observable.properties.ObservableProperty

/** A read-only view of this property through [transform]. */
fun <T, R> ObservableProperty<T>.transform(transform: (T) -> R): ObservableProperty<R> {
  val source = this
  return object : ObservableProperty<R> {
    override fun get(): R = transform(source.get())
    override fun afterChange(listener: (R) -> Unit) = source.afterChange { listener(transform(it)) }
  }
}
