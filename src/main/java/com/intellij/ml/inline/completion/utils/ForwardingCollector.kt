/*
 * Passes every emitted value unchanged to the downstream collector, with no buffering or
 * transformation.
 */
package com.intellij.ml.inline.completion.utils

import kotlinx.coroutines.flow.FlowCollector

internal class ForwardingCollector<T>(
  private val downstream: FlowCollector<T>,
) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    downstream.emit(value)
  }
}
