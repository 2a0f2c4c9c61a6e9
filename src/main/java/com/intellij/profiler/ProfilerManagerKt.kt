/*
 * Attaches a shared error handler to a profiler start promise so that failures become
 * notifications. A misconfiguration gets an error with a fix action, an attach failure gets an
 * error, an already-started profiler gets an info message, and a canceled attach gets nothing. Any
 * other error shows its message or a generic attach-failed text.
 */
@file:JvmName("ProfilerManagerKt")

package com.intellij.profiler

import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.profiler.api.AttachCanceledException
import com.intellij.profiler.api.AttachFailedException
import com.intellij.profiler.api.ProfilerAlreadyStartedException
import com.intellij.profiler.api.ProfilerProcess
import com.intellij.profiler.api.ProfilerTargetProcess
import org.jetbrains.concurrency.Promise

/**
 * The promise returned by onError is passed back so callers can keep chaining; the handler only
 * reports the error and does not recover from it.
 */
fun <P : ProfilerProcess<out ProfilerTargetProcess>> Promise<P>.installErrorHandlers(project: Project): Promise<P> = onError { err ->
  val e = err
  when (e) {
    is MisConfiguredException -> {
      // The notification button is labelled with fixActionName, and clicking it runs fixAction
      // against the same project.
      ProfilerManager.showStickyError(e.userFriendlyMessage, project, DumbAwareAction.create(e.fixActionName) {
        e.fixAction(project)
      })
    }
    is AttachFailedException -> {
      ProfilerManager.showStickyError(e.userFriendlyMessage, project)
    }
    is ProfilerAlreadyStartedException -> {
      ProfilerManager.showStickyInfo(e.userFriendlyMessage, project)
    }
    is AttachCanceledException -> {
      //ignore
    }
    else -> {
      // Uses the generic message only when the throwable's message is null.
      ProfilerManager.showStickyError(err.message ?: profilerMessage("profiler.exceptions.attach.failed"), project)
    }
  }
}
