/*
 * Picks a completion client by a model name forced through a feature toggle, ignoring the request
 * and the offered profiles. isApplicable only checks that the toggle is set, and resolveClient
 * then looks that name up among the registered model clients.
 */
package com.intellij.ml.llm.completion.cloud.client.selection

import ai.grazie.model.llm.profile.LLMProfileID

import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.client.CloudCompletionClient
import com.intellij.ml.llm.completion.cloud.client.ModelClients
import com.intellij.ml.llm.completion.cloud.client.mainEditor.MainEditorCloudCompletionClient
import com.intellij.ml.llm.completion.cloud.settings.FeatureToggles

import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.VisibleForTesting

@ApiStatus.Internal
@VisibleForTesting
class ForcedModelSelectionStrategy : ClientSelectionStrategy() {
  override suspend fun isApplicable(request: CloudCompletionRequest, profiles: List<LLMProfileID>): Boolean = FeatureToggles.forcedCompletionModel != null

  override suspend fun resolveClient(request: CloudCompletionRequest, profiles: List<LLMProfileID>): CloudCompletionClient<*>? {
    // The toggle is read again here, so if it was cleared after isApplicable ran, the method
    // returns null instead of throwing.
    val modelName = FeatureToggles.forcedCompletionModel ?: return null
    val client: MainEditorCloudCompletionClient? = ModelClients.getClients()[LLMProfileID(modelName)]
    // An unrecognised forced name throws IllegalArgumentException rather than returning null.
    return client ?: throw IllegalArgumentException("Unknown model: $modelName")
  }
}
