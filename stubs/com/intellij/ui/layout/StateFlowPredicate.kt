// Stand-in for the host platform's predicate over a state flow, followed in a coroutine scope.
package com.intellij.ui.layout

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

fun <T> StateFlow<T>.predicate(coroutineScope: CoroutineScope, predicate: (T) -> Boolean): ComponentPredicate {
  val flow = this
  return object : ComponentPredicate() {
    override fun invoke(): Boolean = predicate(flow.value)

    override fun addListener(listener: (Boolean) -> Unit) {
      coroutineScope.launch { flow.collect { listener(predicate(it)) } }
    }
  }
}
