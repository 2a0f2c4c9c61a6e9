// Stand-in for the client of a model provider other than the AI service: no such provider runs here, so no answer comes.
package com.intellij.ml.llm.core.providers

/** Sends requests to the provider of the model picked for the editor; no such provider runs on this machine, so no answer comes. */
class AiaThirdPartyLlmProviderClient {
  suspend fun sendCompleteRequest(project: com.intellij.openapi.project.Project, promptId: ai.grazie.model.llm.prompt.LLMPromptID, prefix: String,
                                  postfix: String?, stopTokens: List<String>): kotlinx.coroutines.flow.Flow<com.intellij.ml.llm.core.models.api.AiaLlmStreamData>? = null
}
