// Stand-in for the host platform's tasks run under a progress indicator.
package com.intellij.openapi.progress

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

abstract class Task(val project: Project?, val title: String) {
  abstract fun run(indicator: ProgressIndicator)
  open fun onCancel() = Unit
  open fun onSuccess() = Unit
  open fun onThrowable(error: Throwable) {
    com.intellij.openapi.diagnostic.Logger.getInstance(Task::class.java).error(error)
  }

  /** A task run on a pooled thread. */
  abstract class Backgroundable @JvmOverloads constructor(project: Project?, title: String, val canBeCancelled: Boolean = true)
    : Task(project, title) {
    /** Runs the task on a pooled thread under its own indicator. */
    fun queue() {
      val indicator = EmptyProgressIndicator()
      ApplicationManager.getApplication().executeOnPooledThread {
        // Never calls onSuccess, onCancel or onThrowable, unlike the platform.
        ProgressManager.getInstance().runProcess({ run(indicator) }, indicator)
      }
    }
  }
}
