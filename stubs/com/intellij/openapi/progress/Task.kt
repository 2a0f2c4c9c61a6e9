// Stand-in for the host platform's tasks run under a progress indicator.
package com.intellij.openapi.progress

import com.intellij.openapi.project.Project

abstract class Task(val project: Project?, val title: String) {
  abstract fun run(indicator: ProgressIndicator)
  open fun onCancel() = Unit
  open fun onSuccess() = Unit
  open fun onThrowable(error: Throwable) {
    com.intellij.openapi.diagnostic.Logger.getInstance(Task::class.java).error(error)
  }

  /** A task run on a pooled thread. */
  abstract class Backgroundable(project: Project?, title: String) : Task(project, title)
}
