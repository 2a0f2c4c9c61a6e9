/*
 * Reads the completion service's task stream into proposals. TaskStreamTextFlow keeps the stream's
 * text items, and MellumMessageFlow decodes each one as a MellumMessage, whose subclass is chosen
 * by its serial name. MellumProposalEmitter records each message in atomic references shared with
 * its creator. It emits the first line, then the whole proposal, as each becomes ready. Because
 * the references outlive the flow, the stop reason, model family and control verdicts stay
 * readable after collection. CodeCompleteFastTaskClient sends the prefix, suffix, path and
 * language id as a fast task and yields the raw texts.
 */
package com.intellij.ml.llm.completion.cloud.client.mainEditor

import ai.grazie.gen.tasks.code.complete.llm.fast.CodeCompleteFastTaskParams
import ai.grazie.model.task.data.v3.TaskStreamData
import ai.grazie.model.task.data.v3.TaskStreamText
import ai.grazie.model.task.id.TaskTag
import com.intellij.ml.inline.completion.impl.ControlModelState
import com.intellij.ml.inline.completion.impl.StreamingProposal
import com.intellij.ml.inline.completion.impl.diagnostic.CloudStopReason
import com.intellij.ml.llm.completion.cloud.context.mainEditor.CloudCompletionContext
import com.intellij.ml.llm.completion.impl.CloudCompletionFastNetworkImpl
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A message of the completion model's task stream, one JSON object per streamed text: the completion of the
 * first line or of the rest, the control model's verdict on either, why generation stopped, and
 * the model family.
 */
@Serializable
sealed class MellumMessage {
  /**
   * FIRST is the proposal's first line and REST what follows it; REST is only ever emitted
   * appended to FIRST.
   */
  enum class Part { FIRST, REST }

  /**
   * Every field has a default, so a completion message with no meta, or only part of it, still
   * decodes.
   */
  @Serializable
  class CompletionMeta(
    val skipReason: String? = null,
    val truncateReason: String? = null,
    val tokens: List<String> = emptyList(),
    val tokenLogProbs: List<Float> = emptyList(),
    val normalizedTokenLogProbs: List<Float> = emptyList(),
    val tokenEntropies: List<Float> = emptyList(),
    val tokenHealingPrefix: String? = null,
    val normalizedTop20TokenLogProbs: List<List<Float>> = emptyList(),
  )

  @Serializable
  @SerialName("completion")
  class Completion(val part: Part, val content: String, val meta: CompletionMeta = CompletionMeta()) : MellumMessage()

  /**
   * filtered true means the control model rejects that part; it drops the part only while the
   * control model is ON.
   */
  @Serializable
  @SerialName("filter")
  class Filter(val part: Part, val filtered: Boolean, val filterPassProbability: Float) : MellumMessage()

  @Serializable
  @SerialName("stop")
  class Stop(val reason: String) : MellumMessage()

  @Serializable
  @SerialName("model")
  class Model(val family: String) : MellumMessage()
}

/** The text pieces of a task's stream. */
internal class TaskStreamTextFlow(private val upstream: Flow<TaskStreamData>) : Flow<TaskStreamText> {
  override suspend fun collect(collector: FlowCollector<TaskStreamText>) = upstream.filterIsInstance<TaskStreamText>().collect(collector)
}

/** Each streamed text read as a message. */
internal class MellumMessageFlow(private val upstream: Flow<TaskStreamText>) : Flow<MellumMessage> {
  /**
   * Each streamed text must be one whole JSON object; otherwise decodeFromString throws and
   * collection ends with that exception.
   */
  override suspend fun collect(collector: FlowCollector<MellumMessage>) =
    upstream.map { MellumClient.json.decodeFromString(MellumMessage.serializer(), it.content) }.collect(collector)
}

/**
 * Emits the first line once it may be shown, then the whole proposal; a proposal the control model
 * filtered is dropped while the model is on.
 */
internal class MellumProposalEmitter(
  private val messages: Flow<MellumMessage>,
  private val firstCompletion: AtomicReference<MellumMessage.Completion?>,
  private val restCompletion: AtomicReference<MellumMessage.Completion?>,
  private val firstFilter: AtomicReference<MellumMessage.Filter?>,
  private val restFilter: AtomicReference<MellumMessage.Filter?>,
  private val stopReason: AtomicReference<CloudStopReason>,
  private val llmFamily: AtomicReference<String>,
  private val controlModelState: ControlModelState,
  private val waitForControl: Boolean,
) : suspend (FlowCollector<StreamingProposal.Data>) -> Unit {
  override suspend fun invoke(collector: FlowCollector<StreamingProposal.Data>) {
    // These flags make sure each part is emitted at most once, across all messages.
    var firstSent = false
    var restSent = false
    messages.collect { message ->
      when (message) {
        is MellumMessage.Completion -> (if (message.part == MellumMessage.Part.FIRST) firstCompletion else restCompletion).set(message)
        is MellumMessage.Filter -> (if (message.part == MellumMessage.Part.FIRST) firstFilter else restFilter).set(message)
        is MellumMessage.Stop -> stopReason.set(CloudStopReason.entries.firstOrNull { it.name.equals(message.reason, true) } ?: CloudStopReason.UNKNOWN)
        is MellumMessage.Model -> llmFamily.set(message.family)
      }
      // Readiness of both parts is retested after every message, so a part goes out as soon as the
      // last message it waits for arrives.
      val first = firstCompletion.get()
      if (!firstSent && MellumClient.processMessagesReadyForEmit(waitForControl, first, firstFilter.get())) {
        firstSent = true
        // A dropped first line still sets firstSent, so it is never retried, and the first-filter
        // check below then keeps the rest back too.
        if (isDropped(firstFilter.get())) return@collect
        collector.emit(data(first!!.content, first, firstFilter.get()))
      }
      val rest = restCompletion.get()
      // The rest is considered only once the first line was handled and not dropped, so it can
      // never come out before it.
      if (firstSent && !restSent && !isDropped(firstFilter.get()) && MellumClient.processMessagesReadyForEmit(waitForControl, rest, restFilter.get())) {
        restSent = true
        if (isDropped(restFilter.get())) return@collect
        // The whole text is the first part followed by the rest: "foo(" and "bar)\n}" give
        // "foo(bar)\n}". The details use the rest's meta and verdict.
        collector.emit(data(first!!.content + rest!!.content, rest, restFilter.get()))
      }
    }
  }

  /**
   * A part is dropped only when the control model is ON and its verdict says filtered; a missing
   * verdict never drops a part.
   */
  private fun isDropped(filter: MellumMessage.Filter?) = controlModelState == ControlModelState.ON && filter?.filtered == true

  /**
   * The stop reason and family are passed as references, not as their values at emit time.
   */
  private fun data(text: String, completion: MellumMessage.Completion, filter: MellumMessage.Filter?) =
    StreamingProposal.Data(text, MellumClient.buildDetailsHolder(text, completion.meta, filter, controlModelState, stopReason, llmFamily))
}

/** The fast code completion task of the service; [taskTag] picks its variant. */
internal class CodeCompleteFastTaskClient(override val taskTag: TaskTag? = null) : CodeCompleteTaskClient() {
  /**
   * A tag named X gives the name "CodeCompleteFast X"; without a tag the name is just
   * "CodeCompleteFast".
   */
  override val name: String get() = "CodeCompleteFast" + (taskTag?.let { " ${it.name}" } ?: "")

  override suspend fun sendCompletionTask(context: CloudCompletionContext): Flow<String> {
    val params = CodeCompleteFastTaskParams(context.prefix.string, context.suffix.string, context.filepath.string,
                                            context.requestSnapshot.languageKit.languageSettings.language.id)
    // With no tag a null variant name is sent. Only the stream's text items are kept, as raw
    // content, leaving decoding to the caller.
    return CloudCompletionFastNetworkImpl.sendFastCompletionTask(context.requestSnapshot.project, taskTag?.name, params)
      .filterIsInstance<TaskStreamText>().map { it.content }
  }
}
