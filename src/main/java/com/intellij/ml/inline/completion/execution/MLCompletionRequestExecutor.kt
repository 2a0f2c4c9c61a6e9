/*
 * Produces one analyzed inline-completion proposal for a request, trying caches before calling the
 * model. run fixes a cache key and an editor snapshot up front. A Runner then checks the analyzed
 * cache, then the raw cache, and only then builds a context and executes a model task. Fresh
 * results pass through the postprocessing pipeline and are stored as analyzed under the initial
 * key. Subclasses supply the caches, pipeline provider, context and task, and a result is dropped
 * if the document stamp or caret offset moved during the run.
 */
package com.intellij.ml.inline.completion.execution

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.MLCompletionRequest
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.cache.LightweightCacheKey
import com.intellij.ml.inline.completion.impl.cache.MLInlineCompletionCache
import com.intellij.ml.inline.completion.impl.diagnostic.AddCachedProposals
import com.intellij.ml.inline.completion.impl.diagnostic.PluginCacheType
import com.intellij.ml.inline.completion.impl.lock.completionPipelineReadAction
import com.intellij.ml.inline.completion.impl.postprocessing.MLCompletionPipelineProvider
import com.intellij.ml.inline.completion.impl.postprocessing.MLCompletionPostprocessingPipeline
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.checkCanceled
import kotlinx.coroutines.flow.firstOrNull
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
abstract class MLCompletionRequestExecutor<
    Context : MLCompletionContext, Request: MLCompletionRequest
> {
  protected abstract suspend fun getPipelineProvider(request: Request): MLCompletionPipelineProvider

  protected abstract suspend fun createExecutionTask(
    request: Request,
    context: Context,
    cacheKey: LightweightCacheKey
  ): MLCompletionTask<List<RawMLCompletionProposal>>?

  protected abstract suspend fun getCaches(request: Request): MLInlineCompletionCache

  protected abstract suspend fun composeContext(request: Request): Context?

  suspend fun run(request: Request): AnalyzedMLCompletionProposal? {
    val caches = getCaches(request)

    val provider = getPipelineProvider(request)
    val pipeline = provider.provide()
    val editor = request.parameters.editor
    // Computed once, before any work, so every cache read and write in Runner uses the position
    // the request started at rather than wherever the caret ends up.
    val initialCacheKey = completionPipelineReadAction(editor) { LightweightCacheKey.of(editor, request.parameters.offset) }
    // Taken before the long-running work so that edits made while it runs can be detected by the
    // comparison below.
    val editorSnapshot = LightweightEditorSnapshot.of(editor)

    checkCanceled()
    val result = Runner(request, pipeline, caches, initialCacheKey).doRun()

    // Discard the proposal if the document or caret changed while it was computed
    if (editorSnapshot != LightweightEditorSnapshot.of(editor)) {
      return null
    }
    return result
  }

  // Equality over modification stamp and caret offset is the whole staleness test: a typed
  // character changes the stamp, and a caret move alone changes the offset.
  private data class LightweightEditorSnapshot(
    val timestamp: Long,
    val caretOffset: Int,
  ) {
    companion object {
      suspend fun of(editor: Editor): LightweightEditorSnapshot {
        return completionPipelineReadAction(editor) {
          LightweightEditorSnapshot(
            editor.document.modificationStamp,
            editor.caretModel.offset,
          )
        }
      }
    }
  }

  private inner class Runner(
    private val request: Request,
    private val pipeline: MLCompletionPostprocessingPipeline,
    private val caches: MLInlineCompletionCache,
    private val initialCacheKey: LightweightCacheKey,
  ) {
    /**
     * Cache hits are returned even when allowModelCall is false; that flag only gates the model
     * path.
     */
    suspend fun doRun(): AnalyzedMLCompletionProposal? {
      getAndProcessProposalsFromCache()?.let { return it }
      if (!request.parameters.allowModelCall) {
        return null
      }
      return computeNewProposal()
    }

    private suspend fun computeNewProposal(): AnalyzedMLCompletionProposal? {
      val context = composeContext(request) ?: return null
      val project = context.requestSnapshot.project
      val executionTask = createExecutionTask(request, context, initialCacheKey) ?: return null
      // Only the first emission of the executor's flow is used; if nothing is emitted, the
      // pipeline receives an empty list.
      val rawProposals = MLCompletionTaskExecutor.getInstance(project)
        .execute(executionTask).firstOrNull().orEmpty()
      checkCanceled()
      val proposal = pipeline.run(rawProposals, request).firstOrNull() ?: return null
      // Stored so that a repeat request at the same key is served by the analyzed-cache path,
      // skipping both the model and the full pipeline.
      caches.cacheAnalyzed(initialCacheKey, proposal)
      return proposal
    }

    private suspend fun getAndProcessProposalsFromCache(): AnalyzedMLCompletionProposal? {
      getAndProcessAnalyzedProposalFromCache()?.let { return it }
      checkCanceled()
      return getAndProcessRawProposalsFromCache()
    }

    private suspend fun getAndProcessAnalyzedProposalFromCache(): AnalyzedMLCompletionProposal? {
      val cachedProposal = caches.getAnalyzed(initialCacheKey) ?: return null
      return pipeline.runForExactMatchCached(cachedProposal).nullizeIfEmptyAndRequestedByDirectCall()?.also {
        request.sessionLogger.fire { AddCachedProposals(listOf(it), PluginCacheType.SkipPipeline) }
      }
    }

    private suspend fun getAndProcessRawProposalsFromCache(): AnalyzedMLCompletionProposal? {
      // At most two raw proposals go through the pipeline; an empty cache yields null, so the
      // caller may fall through to the model.
      val cachedProposals = caches.getCachedRaw(initialCacheKey).take(2)
      if (cachedProposals.isEmpty()) return null
      val analyzedProposals = pipeline.run(cachedProposals, request)
      if (analyzedProposals.isEmpty()) return null
      checkCanceled()
      val completion = analyzedProposals.first()
      // Only the first analyzed proposal is cached, while the logger receives all of them.
      caches.cacheAnalyzed(initialCacheKey, completion)
      request.sessionLogger.fire { AddCachedProposals(analyzedProposals, PluginCacheType.Raw) }
      return completion
    }

    /**
     * For a direct call, a blank cached suggestion becomes null, which sends lookup on to the raw
     * cache instead of showing nothing; for other events a blank proposal is kept.
     */
    private fun AnalyzedMLCompletionProposal.nullizeIfEmptyAndRequestedByDirectCall(): AnalyzedMLCompletionProposal? {
      val isDirectCall = request.parameters.inlineRequest.event is InlineCompletionEvent.DirectCall
      return this.takeIf { !isDirectCall || suggestion.isNotBlank() }
    }
  }
}
