/*
 * Project-level MLTaskExecutor for completion work, fetched per project through getInstance.
 */
package com.intellij.ml.inline.completion.execution

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.ApiStatus

/**
 * The platform creates one instance per project and supplies the CoroutineScope.
 */
@Service(Service.Level.PROJECT)
@ApiStatus.Internal
class MLCompletionTaskExecutor(cs: CoroutineScope): MLTaskExecutor(cs) {
  companion object {
    fun getInstance(project: Project) : MLCompletionTaskExecutor = project.service()
  }
}
