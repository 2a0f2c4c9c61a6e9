// Stand-in for the host platform's derived observable value.
package com.intellij.openapi.observable.util

import com.intellij.openapi.observable.properties.ObservableProperty

/** A value computed by [compute] again whenever [property] changes. */
fun <T, R> operation(property: ObservableProperty<T>, compute: () -> R): ObservableProperty<R> = object : ObservableProperty<R> {
  override fun get(): R = compute()
  override fun afterChange(listener: (R) -> Unit) = property.afterChange { listener(compute()) }
}
