/*
 * Turns the provider's streamed reply into completion proposals. Non-text events are dropped, the
 * remaining text is split into parts, and the parts are regrouped into a first chunk and the rest,
 * with indentation adjusted.
 */
package com.intellij.ml.llm.completion.cloud.client.mainEditor

import com.intellij.ml.inline.completion.impl.StreamingProposal
import com.intellij.ml.inline.completion.utils.CompletionStreamingUtils
import com.intellij.ml.llm.core.models.api.AiaLlmStreamData
import com.intellij.ml.llm.core.models.api.AiaLlmStreamText
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map

object ThirdPartyResponseParser {
  fun parse(stream: Flow<AiaLlmStreamData>): List<StreamingProposal> {
    val textStream = stream.filterIsInstance<AiaLlmStreamText>().map { streamData -> streamData.content }
    val parts = CompletionStreamingUtils.chunkByParts(textStream)
    val streamingProposal = CompletionStreamingUtils.chunkToFirstAndRest(parts, fixIndentation = true)
    // Always returns exactly one proposal, even when the stream holds no text.
    return listOf(StreamingProposal(streamingProposal))
  }
}
