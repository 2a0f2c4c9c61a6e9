/*
 * Wraps an inline completion request for cloud completion, pairing its parameters and session
 * logger with the cloud language kit that serves the file. The factory of builds a request only
 * when such a kit exists for the file's language and extension. snapshot captures the project, the
 * trigger event, the kit and whether multi-line proposals apply. The getters read through to the
 * parameters and the file on each access, so they reflect the current file.
 */
package com.intellij.ml.llm.completion.cloud

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.logs.InlineCompletionLogsContainer
import com.intellij.ml.inline.completion.impl.MLCompletionParameters
import com.intellij.ml.inline.completion.impl.MLCompletionRequest
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter
import com.intellij.ml.inline.completion.impl.inline.MultiLineApplicabilityResult
import com.intellij.ml.inline.completion.impl.kit.MultilinePolicyType
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKit
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

/** A cloud completion request: the inline request with the kit of its language. */
class CloudCompletionRequest(
  override val parameters: MLCompletionParameters,
  override val sessionLogger: MLCompletionSessionEventsReporter,
  val languageKit: CloudCompletionLanguageKit,
) : MLCompletionRequest {
  val logsContainer: InlineCompletionLogsContainer? get() = sessionLogger.logsContainer
  val file: PsiFile get() = parameters.file
  val editor: Editor get() = parameters.editor
  val project: Project get() = file.project
  /**
   * Null when the file name has no extension.
   */
  val fileExtension: String? get() = file.virtualFile.extension

  fun snapshot(): CloudRequestSnapshot {
    val multiLine = when {
      // Language support is checked before the policy, so a language without multi-line support
      // reports DISABLED_BY_LANGUAGE even when its policy is also NEVER.
      !languageKit.multilineSupporter.allowsMultiline -> MultiLineApplicabilityResult.DISABLED_BY_LANGUAGE
      languageKit.languageSettings.multilinePolicy == MultilinePolicyType.NEVER -> MultiLineApplicabilityResult.NOT_APPLICABLE
      else -> MultiLineApplicabilityResult.APPLICABLE
    }
    return CloudRequestSnapshot(project, parameters.inlineRequest.event, languageKit, multiLine)
  }

  companion object {
    /** The request for the kit of the file's language; null when no kit serves it. */
    fun of(request: InlineCompletionRequest): CloudCompletionRequest? {
      val file = request.file
      // Returns null when no cloud kit matches the language and extension, before any logger or
      // parameters are created.
      val kit = CloudCompletionLanguageKit.get(file.language, file.virtualFile.extension) ?: return null
      // The logger is tied to this request's id and writes to the editor's logs container.
      val logger = MLCompletionSessionEventsReporter(request.requestId, InlineCompletionLogsContainer.get(request.editor))
      return CloudCompletionRequest(MLCompletionParameters(request), logger, kit)
    }
  }
}

/** What a cloud request was made with, with the kit of its language. */
class CloudRequestSnapshot(project: Project, triggerEvent: InlineCompletionEvent, val languageKit: CloudCompletionLanguageKit,
                           val multiLine: MultiLineApplicabilityResult) :
  MLCompletionRequest.Snapshot(project, triggerEvent)
