/*
 * Turns an editor completion request into a Mellum cloud task and turns the streamed reply into a
 * single streaming proposal. composeContext builds a context within fixed token and line budgets.
 * getVariants converts that context into task parameters, sends the task and wraps the response.
 * processMessages then creates shared AtomicReference slots and passes them to
 * MellumProposalEmitter inside a flow. processMessagesReadyForEmit decides when a completion may
 * go out, and buildDetailsHolder attaches the filter verdict, reasons and token statistics to a
 * proposal.
 */
package com.intellij.ml.llm.completion.cloud.client.mainEditor

import ai.grazie.gen.tasks.code.complete.mellum.CodeCompleteMellumTaskParams
import ai.grazie.model.task.data.v3.TaskStreamText

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.ml.inline.completion.impl.ControlModelState
import com.intellij.ml.inline.completion.impl.DetailsHolder
import com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails.CLOUD_COMPLETION_PROBABILITY
import com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails.CLOUD_FILTER_MODEL_FILTERED
import com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails.CLOUD_FILTER_MODEL_STATE
import com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails.CLOUD_LLM_FAMILY
import com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails.CLOUD_SKIP_REASON
import com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails.CLOUD_STOP_REASON
import com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails.CLOUD_TRUNCATE_REASON
import com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails.NORMALIZED_GENERATION_SCORE
import com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails.NORMALIZED_TOP20_TOKEN_LOG_PROBS
import com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails.ROLLBACK_PREFIX
import com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails.TOKENS_INFO
import com.intellij.ml.inline.completion.impl.StreamingProposal
import com.intellij.ml.inline.completion.impl.diagnostic.CloudSkipReason
import com.intellij.ml.inline.completion.impl.diagnostic.CloudStopReason
import com.intellij.ml.inline.completion.impl.diagnostic.CloudTruncateReason
import com.intellij.ml.inline.completion.impl.logs.mlApi.TokensInfo
import com.intellij.ml.inline.completion.utils.CompletionStreamingUtils
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.context.mainEditor.CloudCompletionContext
import com.intellij.ml.llm.completion.cloud.context.mainEditor.SimpleCloudCompletionTokenizer
import com.intellij.ml.llm.completion.cloud.context.mainEditor.TokenizerAwareContextComposer
import com.intellij.ml.llm.completion.cloud.context.mainEditor.toCloudContext
import com.intellij.ml.llm.completion.impl.CloudCompletionMellumNetworkImpl

import java.util.concurrent.atomic.AtomicReference

import kotlin.math.exp
import kotlin.math.pow

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.Json

internal object MellumClient : MainEditorCloudCompletionClient {

  /**
   * Decoder configured to skip JSON keys that the target classes do not declare instead of failing
   * on them.
   */
  internal val json = Json {
    ignoreUnknownKeys = true
  }

  override val name: String
    get() = "Mellum"

  override suspend fun composeContext(request: CloudCompletionRequest): CloudCompletionContext {
    // Fixed budgets handed to the composer; a fresh tokenizer and composer are built on every
    // call, so no state carries over between requests.
    val tokensLimit = 8000
    val linesLimit = 12

    val tokenizer = SimpleCloudCompletionTokenizer()
    val defaultContextComposer = TokenizerAwareContextComposer(tokenizer, tokensLimit, linesLimit)

    // The snapshot is attached to the context because asTaskCall, getControlModelState and
    // getVariants later read the language settings, trigger event and project from it.
    val (data, snapshot) = defaultContextComposer.compose(request)
    val cloudContext = data.toCloudContext(snapshot)

    return cloudContext
  }

  private fun getControlModelState(context: CloudCompletionContext): ControlModelState {
    return context.requestSnapshot.languageKit.languageSettings.controlModelState
  }

  private fun getUseControlModel(context: CloudCompletionContext): CodeCompleteMellumTaskParams.UseControlModel {
    val controlModelState = getControlModelState(context)

    // The when has no else branch, so adding a ControlModelState value breaks compilation here and
    // in processMessages until both mappings are extended.
    return when (controlModelState) {
      ControlModelState.ON -> CodeCompleteMellumTaskParams.UseControlModel.ON
      ControlModelState.OFF -> CodeCompleteMellumTaskParams.UseControlModel.OFF
      ControlModelState.SILENT -> CodeCompleteMellumTaskParams.UseControlModel.SILENT
    }
  }

  private fun CloudCompletionContext.asTaskCall(useControlModel: CodeCompleteMellumTaskParams.UseControlModel): CodeCompleteMellumTaskParams {
    val rawLanguage = this.requestSnapshot.languageKit.languageSettings.language
    // Ids are compared in lowercase, so "Kotlin" maps to KOTLIN, "JupyterPython" is sent as
    // PYTHON, and any id not listed becomes OTHER.
    val language = when (rawLanguage.id.lowercase()) {
      "kotlin" -> CodeCompleteMellumTaskParams.Language.KOTLIN
      "python" -> CodeCompleteMellumTaskParams.Language.PYTHON
      "java" -> CodeCompleteMellumTaskParams.Language.JAVA
      "hcl-terraform" -> CodeCompleteMellumTaskParams.Language.HCL
      "jupyterpython" -> CodeCompleteMellumTaskParams.Language.PYTHON
      else -> CodeCompleteMellumTaskParams.Language.OTHER
    }
    // Only a DirectCall trigger counts as an explicit request; every other event type sends false.
    val isExplicitRequest = this.requestSnapshot.triggerEvent is InlineCompletionEvent.DirectCall
    // Arguments are positional, so their order must match the CodeCompleteMellumTaskParams
    // constructor; the two trailing flags are always false here.
    return CodeCompleteMellumTaskParams(
      this.prefix.string,
      this.suffix.string,
      language,
      this.filepath.string,
      this.requestSnapshot.multiLine.isApplicable,
      this.items.map { ai.grazie.gen.tasks.code.complete.mellum.ContextItem(it.origin, it.filepath, it.content) },
      isExplicitRequest,
      useControlModel,
      false,
      false
    )
  }

  suspend fun processMessages(controlModelState: ControlModelState, response: Flow<TaskStreamText>): StreamingProposal {
    // SILENT waits for the control model just as ON does; only OFF lets completions go out without
    // a filter verdict.
    val waitForControl = when (controlModelState) {
      ControlModelState.ON -> true
      ControlModelState.OFF -> false
      ControlModelState.SILENT -> true
    }
    // These slots are shared with MellumProposalEmitter, which receives all of them plus the wait
    // flag; nothing here reads them.
    val firstCompletion = AtomicReference<MellumMessage.Completion?>(null)
    val restCompletion = AtomicReference<MellumMessage.Completion?>(null)

    val firstFilter = AtomicReference<MellumMessage.Filter?>(null)
    val restFilter = AtomicReference<MellumMessage.Filter?>(null)

    // Both holders start empty and are passed by reference into the details, so a value stored
    // after a proposal is built is still visible through it.
    val stopReasonReference = AtomicReference<CloudStopReason>(null)
    val llmFamilyReference = AtomicReference<String>(null)
    val messages = MellumMessageFlow(response)
    val flow = flow(
      MellumProposalEmitter(
        messages, firstCompletion, restCompletion, firstFilter, restFilter,
        stopReasonReference, llmFamilyReference, controlModelState, waitForControl
      )
    )
    // The flow is cold, so nothing is collected from the response until the returned proposal's
    // flow is collected.
    return StreamingProposal(flow)
  }

  // A completion may be emitted when the control model is not awaited, its verdict has arrived, or the completion was skipped
  internal fun processMessagesReadyForEmit(
    waitForControl: Boolean,
    completion: MellumMessage.Completion?,
    filter: MellumMessage.Filter?,
  ): Boolean {
    if (completion == null) {
      return false
    }
    // For example, with waitForControl true, no filter and no skipReason this returns false; once
    // a filter arrives, or the completion carries a skip reason, it returns true.
    return !waitForControl || filter != null || completion.meta.skipReason != null
  }

  internal fun buildDetailsHolder(
    proposal: String,
    meta: MellumMessage.CompletionMeta,
    filter: MellumMessage.Filter?,
    controlModelState: ControlModelState,
    stopReasonHolder: AtomicReference<CloudStopReason>,
    llmFamilyHolder: AtomicReference<String>,
  ): DetailsHolder = DetailsHolder().apply {
    set(CLOUD_FILTER_MODEL_STATE, controlModelState)

    // Filter keys are set only when a verdict exists; without one, only the filter model state
    // records what was configured.
    filter?.let { filter ->
      set(CLOUD_FILTER_MODEL_FILTERED, filter.filtered)
      set(CLOUD_COMPLETION_PROBABILITY, filter.filterPassProbability.toDouble())
    }
    set(CLOUD_SKIP_REASON, CloudSkipReason.fromValue(meta.skipReason))
    set(CLOUD_TRUNCATE_REASON, CloudTruncateReason.fromValue(meta.truncateReason))
    set(CLOUD_STOP_REASON, stopReasonHolder)
    set(CLOUD_LLM_FAMILY, llmFamilyHolder)

    // Cumulative arrays give running totals of raw and normalized log probabilities. The score is
    // exp(sum / ((2 + n) / 3)^0.7), where sum and n are the total and count of
    // tokensInfo.probabilities. With one token the divisor is 1, so the score is exp(sum). With
    // four tokens the divisor is 2^0.7 ≈ 1.625, so a sum of −1.625 gives exp(−1) ≈ 0.368. The
    // top-20 lists are flattened, and an empty result is stored as null.
    val tokensInfo = TokensInfo(
      proposal,
      meta.tokens,
      meta.tokenLogProbs.map { it.toDouble() }.toDoubleArray(),
      meta.normalizedTokenLogProbs.map { it.toDouble() }.toDoubleArray(),
      meta.tokenLogProbs.map { it.toDouble() }.toDoubleArray().cumulativeSum(),
      meta.normalizedTokenLogProbs.map { it.toDouble() }.toDoubleArray().cumulativeSum(),
      meta.tokenEntropies.map { it.toDouble() }.toDoubleArray()
    )
    set(TOKENS_INFO, tokensInfo)
    set(
      NORMALIZED_GENERATION_SCORE,
      exp(tokensInfo.probabilities.sum() / (2 + tokensInfo.probabilities.size).toDouble().div(3).pow(0.7))
    )

    set(ROLLBACK_PREFIX, meta.tokenHealingPrefix)
    set(
      NORMALIZED_TOP20_TOKEN_LOG_PROBS,
      meta.normalizedTop20TokenLogProbs.flatten().ifEmpty { null }
    )
  }

  /**
   * The result always holds exactly one proposal, built from a single network response.
   */
  override suspend fun getVariants(context: CloudCompletionContext): List<StreamingProposal> {
    val project = context.requestSnapshot.project
    val params = context.asTaskCall(getUseControlModel(context))

    val response = CloudCompletionMellumNetworkImpl.sendMellumCompletionTask(project, params)

    // The response is adapted through TaskStreamTextFlow and wrapped with assertCollectedOnce
    // before being handed to processMessages.
    val messages = CompletionStreamingUtils.assertCollectedOnce(TaskStreamTextFlow(response))
    val controlModelState = getControlModelState(context)
    return listOf(processMessages(controlModelState, messages))
  }

  /**
   * Running prefix sum: [-1, -0.5, -2] becomes [-1, -1.5, -3.5].
   */
  private fun DoubleArray.cumulativeSum(): DoubleArray {
    val result = DoubleArray(this.size)
    // The guard returns the empty array so that result[0] is never read for an empty input.
    if (result.isEmpty()) {
      return result
    }
    result[0] = this[0]
    for (i in 1 until this.size) {
      result[i] = result[i - 1] + this[i]
    }
    return result
  }
}
