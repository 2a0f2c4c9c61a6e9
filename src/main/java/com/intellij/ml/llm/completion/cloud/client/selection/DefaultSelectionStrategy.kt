/*
 * Picks a main-editor client from the profile list. The strategy applies whenever at least one
 * profile exists, and it maps the first profile to its registered model client.
 */
package com.intellij.ml.llm.completion.cloud.client.selection

import ai.grazie.model.llm.profile.LLMProfileID
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.client.ModelClients
import com.intellij.ml.llm.completion.cloud.client.mainEditor.MainEditorCloudCompletionClient
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
@ApiStatus.Internal
internal class DefaultSelectionStrategy : ClientSelectionStrategy() {
  override suspend fun isApplicable(
    request: CloudCompletionRequest,
    profiles: List<LLMProfileID>
  ): Boolean = profiles.isNotEmpty()

  /**
   * Only the first profile is looked up. If no client is registered for it, the result is null and
   * later profiles are not tried.
   */
  override suspend fun resolveClient(
    request: CloudCompletionRequest,
    profiles: List<LLMProfileID>
  ): MainEditorCloudCompletionClient? =
    profiles.firstOrNull()?.let { ModelClients.getClients()[it] }
}
