// Stand-in for the host platform's child scopes: a scope whose job is a child of the parent's.
package com.intellij.platform.util.coroutines

import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * Always a supervisor here: supervisor = false is ignored.
 */
fun CoroutineScope.childScope(name: String, context: kotlin.coroutines.CoroutineContext = EmptyCoroutineContext,
                              supervisor: Boolean = true): CoroutineScope =
  CoroutineScope(coroutineContext + context + CoroutineName(name) + SupervisorJob(coroutineContext[kotlinx.coroutines.Job]))
