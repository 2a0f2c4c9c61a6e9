/*
 * Builds the completion context for a cloud request after a debounce and asks a trigger model
 * whether to go on. Half the debounce passes first, then the trigger check runs, and then the
 * second half of the delay runs in a child coroutine while the client composes the context.
 * Because coroutineScope waits for that child, a context is never returned before the whole
 * debounce has passed. A non-null context is reported to the session logger along with the time
 * spent composing it.
 */
package com.intellij.ml.llm.completion.cloud.execution

import com.intellij.ml.inline.completion.execution.MLCompletionContext
import com.intellij.ml.inline.completion.impl.control.trigger.TriggerModelManager
import com.intellij.ml.inline.completion.impl.diagnostic.ContextMessage
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionLogger
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.client.CloudCompletionClient
import com.intellij.ml.llm.completion.cloud.client.mainEditor.prompts.ThirdPartyPromptContext
import com.intellij.ml.llm.completion.cloud.context.mainEditor.CloudCompletionContext
import com.intellij.ml.llm.completion.cloud.inline.debounce.CloudCompletionDebounce
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import kotlin.time.Duration
import kotlin.time.measureTimedValue
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object CloudCompletionContextAssembler {
  private val LOG = MLCompletionLogger(Logger.getInstance(CloudCompletionContextAssembler::class.java), MLCompletionLogger.FeatureType.Completion)

  suspend fun <Context : MLCompletionContext> assembleContextWithDelayOrNull(
    request: CloudCompletionRequest,
    client: CloudCompletionClient<Context>
  ): Context? {
    val debounceDeadline = CloudCompletionDebounce.contextCollectionDebounce(request.parameters.inlineRequest)
    // The registry flag is passed as a bound asBoolean reference, so its value is read whenever
    // the manager calls it rather than fixed here.
    val triggerModelManager = TriggerModelManager(
      request.sessionLogger,
      request.languageKit.triggerModelService,
      Registry.get("completion.cloud.use.trigger.model")::asBoolean
    )

    val withDuration = coroutineScope {
      // The first half of the debounce is spent before asking the trigger model, the second half runs alongside context collection
      delay(debounceDeadline / 2)
      // Returning null here skips context collection entirely, and the caller then returns null
      // too.
      if (!triggerModelManager.shouldInvokeModel(request)) return@coroutineScope null

      // Example: with a 100 ms debounce and 20 ms of composition the scope ends at about 100 ms,
      // but with 80 ms of composition it ends at about 130 ms.
      launch {
        delay(debounceDeadline / 2)
      }
      // The measured duration covers only composeContext, not either delay.
      measureTimedValue {
        client.composeContext(request)
      }
    }
    if (withDuration == null) return null

    LOG.debug("Chosen context collector: ${request.languageKit.contextCollector.id}")
    val (context, duration) = withDuration
    // The client may itself yield no context, which is treated the same as a trigger rejection.
    context ?: return null
    request.sessionLogger.fire { createContextMessage(context, duration) }
    return context
  }

  /**
   * Maps each known context type to a ContextMessage; a third-party prompt reports its whole
   * prompt as the prefix and a missing suffix as an empty string, while any other type reports
   * only the timing.
   */
  private fun createContextMessage(context: MLCompletionContext, timeToAssemble: Duration): ContextMessage {
    return when (context) {
      is ThirdPartyPromptContext -> ContextMessage(
        timeToAssemble = timeToAssemble,
        prefix = context.prompt,
        suffix = context.suffix ?: "",
        filepath = "Prompt.txt",
        items = emptyList()
      )

      is CloudCompletionContext -> ContextMessage(
        timeToAssemble = timeToAssemble,
        prefix = context.prefix.string,
        suffix = context.suffix.string,
        filepath = context.filepath.string,
        items = context.items.map {
          // The item's name field joins origin and name with no separator.
          ContextMessage.Item(
            it.filepath,
            it.origin + it.name,
            it.content,
            0
          )
        }
      )

      else -> ContextMessage(timeToAssemble, "", "", "", emptyList())
    }
  }
}
