package com.intellij.ml.llm.completion.cloud.context.mainEditor

import com.intellij.ml.inline.completion.execution.MLCompletionContext
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.CloudRequestSnapshot
import com.intellij.ml.llm.completion.cloud.privacy.PString
import com.intellij.openapi.application.readAction

/** What a main-editor model is asked with: the file around the caret and the context items. */
class CloudCompletionContext(
  override val requestSnapshot: CloudRequestSnapshot,
  val prefix: PString,
  val suffix: PString,
  val filepath: PString,
  val items: List<CloudContextItem>,
) : MLCompletionContext() {
  companion object {
    /** The file's text by the kit's file collector, and the items of its context collector. */
    suspend fun composeFrom(request: CloudCompletionRequest): CloudCompletionContext {
      val kit = request.languageKit
      // Only the file text is read under the read action. The context collector runs outside it
      // and takes its own lock if it needs one.
      val (prefix, suffix) = readAction { kit.fileCollector.collect(request) }
      // The snapshot is taken after the file text is read.
      return CloudCompletionContext(request.snapshot(), PString(prefix), PString(suffix), PString(request.file.virtualFile.path),
                                    kit.contextCollector.collect(request))
    }
  }
}
