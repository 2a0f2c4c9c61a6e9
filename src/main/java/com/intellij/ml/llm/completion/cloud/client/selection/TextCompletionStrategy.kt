/*
 * Routes one-line completion in plain-text files to GrazieProCompletionClient when two
 * text-completion feature toggles are on. Applicability needs both the local toggle and file-type
 * check and the check inherited from TaskBackedClientStrategy. The cheap local check runs first,
 * and its false result skips the suspend call to the parent.
 */
package com.intellij.ml.llm.completion.cloud.client.selection

import ai.grazie.gen.tasks.text.complete.oneLine.trfNlc.TextOneLineCompleteTaskDescriptor
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.task.id.taskId
import ai.grazie.model.task.id.TaskID
import ai.grazie.model.task.library.v2.Default

import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.client.CloudCompletionClient
import com.intellij.ml.llm.completion.cloud.client.mainEditor.GrazieProCompletionClient
import com.intellij.ml.llm.completion.cloud.settings.FeatureToggles
import com.intellij.openapi.fileTypes.PlainTextFileType

import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.VisibleForTesting

@ApiStatus.Internal
@VisibleForTesting
class TextCompletionStrategy : TaskBackedClientStrategy() {
  /**
   * The task ID is the one-line text completion task under the default tag.
   */
  override fun getTaskID(): TaskID = TextOneLineCompleteTaskDescriptor.taskId(Default.tag)

  override suspend fun isApplicable(request: CloudCompletionRequest, profiles: List<LLMProfileID>): Boolean =
    isApplicableForText(request) && super.isApplicable(request, profiles)

  /**
   * The same client object is returned for every request and profile list, so this override never
   * yields null even though the parent signature allows it.
   */
  override suspend fun resolveClient(request: CloudCompletionRequest, profiles: List<LLMProfileID>): CloudCompletionClient<*> = GrazieProCompletionClient

  private fun isApplicableForText(request: CloudCompletionRequest): Boolean =
    FeatureToggles.completionInTextFileEnabled &&
    FeatureToggles.useGrazieForTextCompletionInText &&
    request.parameters.file.fileType is PlainTextFileType
}
