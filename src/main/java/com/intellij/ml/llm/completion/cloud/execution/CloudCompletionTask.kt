package com.intellij.ml.llm.completion.cloud.execution

import com.intellij.ml.inline.completion.execution.MLCompletionContext
import com.intellij.ml.inline.completion.execution.MLCompletionTask
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.StreamingProposal
import com.intellij.ml.inline.completion.impl.cache.LightweightCacheKey
import com.intellij.ml.inline.completion.impl.cache.MLInlineCompletionCache
import com.intellij.ml.inline.completion.impl.kit.StreamingPolicy
import com.intellij.ml.inline.completion.impl.postprocessing.MLCompletionPipelineProvider
import com.intellij.ml.inline.completion.impl.postprocessing.MLCompletionPostprocessingPipeline
import com.intellij.ml.inline.completion.impl.configuration.RedCodePolicy
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.client.CloudCompletionClient
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.lastOrNull
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * One call of a cloud client: sends the final proposal of every variant at once, as the executor takes only the
 * first thing sent, and caches them under the position the request began at.
 */
class CloudCompletionTask<Context : MLCompletionContext>(
  private val client: CloudCompletionClient<Context>,
  private val context: Context,
  private val cacheKey: LightweightCacheKey,
  private val streamingPolicy: StreamingPolicy,
) : MLCompletionTask<List<RawMLCompletionProposal>> {
  /**
   * Fifteen seconds for the whole call, streaming included.
   */
  override val abortTimeout: Duration = 15.seconds

  override suspend fun execute(output: SendChannel<List<RawMLCompletionProposal>>) {
    // A null result becomes an empty list, which is still cached and sent.
    val variants = client.getVariants(context).orEmpty()
    // Each variant's stream is read to its end and only the final text is kept. Variants that
    // yield nothing are dropped.
    val proposals = variants.mapNotNull { StreamingProcessor.extractRawProposals(it, streamingPolicy).lastOrNull() }
    // Cached before sending, so the proposals stay cached even if the send does not complete.
    CloudCompletionCache.getInstance(context.requestSnapshot.project).cacheRaw(cacheKey, proposals)
    output.send(proposals)
  }
}

/** The growing texts of a streamed proposal, as many as [policy] shows. */
internal class RawProposalProducer(
  private val proposal: StreamingProposal,
  private val policy: StreamingPolicy,
) : suspend (ProducerScope<RawMLCompletionProposal>) -> Unit {
  override suspend fun invoke(scope: ProducerScope<RawMLCompletionProposal>) {
    var last: StreamingProposal.Data? = null
    var sent = 0
    proposal.data.collect { data ->
      last = data
      // STREAMING_V1 sends every piece, FIRST_LINE_THEN_REST only the first piece, and any other
      // policy nothing until the end.
      if (policy == StreamingPolicy.STREAMING_V1 || (policy == StreamingPolicy.FIRST_LINE_THEN_REST && sent == 0)) {
        // A piece without details of its own takes those of the whole proposal.
        scope.send(RawMLCompletionProposal(data.text, details = data.details ?: proposal.details))
        sent++
      }
    }
    // The final text is always sent once more. Under STREAMING_V1 the last piece therefore goes
    // out twice, and an empty stream sends nothing.
    last?.let { scope.send(RawMLCompletionProposal(it.text, details = it.details ?: proposal.details)) }
  }
}

/** The cloud proposals of a project by position. */
@Service(Service.Level.PROJECT)
class CloudCompletionCache : MLInlineCompletionCache() {
  companion object {
    fun getInstance(project: Project): CloudCompletionCache = project.service()
  }
}

/** The pipeline of a cloud request: its kit's filters, and no critical error in the first line. */
class CloudCompletionPipelineProvider(private val request: CloudCompletionRequest) : MLCompletionPipelineProvider {
  /**
   * Bans critical errors only in the first line of a proposal.
   */
  override fun provide(): MLCompletionPostprocessingPipeline =
    MLCompletionPostprocessingPipeline(request.languageKit, RedCodePolicy.PROHIBIT_CRITICAL_ERRORS_IN_FIRST_LINE)
}
