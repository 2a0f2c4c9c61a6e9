package com.intellij.ml.inline.completion.impl

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import org.jetbrains.annotations.ApiStatus

/** Where and how a completion was asked for. */
@ApiStatus.Internal
class MLCompletionParameters(
  val inlineRequest: InlineCompletionRequest,
  /** False for requests that may only be served from the caches. */
  val allowModelCall: Boolean = true,
) {
  /**
   * These read through to the inline request on every access rather than keeping a copy.
   */
  val editor: Editor get() = inlineRequest.editor
  val file: PsiFile get() = inlineRequest.file
  /**
   * The completion offset is the request's end offset.
   */
  val offset: Int get() = inlineRequest.endOffset
}

/** One completion request with its session events. */
@ApiStatus.Internal
interface MLCompletionRequest {
  val parameters: MLCompletionParameters
  val sessionLogger: MLCompletionSessionEventsReporter

  /** What the request was made with, read once at its start. */
  open class Snapshot(val project: Project, val triggerEvent: InlineCompletionEvent)
}
