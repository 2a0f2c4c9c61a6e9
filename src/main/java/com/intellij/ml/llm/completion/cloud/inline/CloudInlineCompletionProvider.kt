/*
 * Decides whether a cloud-backed inline completion may run for an editor event and, when it may,
 * fetches a suggestion from a cloud completion client. The platform first asks isEnabled, which
 * checks settings, availability, power save, plugin conflicts, language kit, backspace history,
 * authentication, privacy and local-model mode. getSuggestionDebounced then turns the request into
 * a CloudCompletionRequest, picks a client through getClient, runs it inside a progress indicator
 * and converts the proposal into a suggestion. A session reporter records the invocation, the
 * chosen client and empty results. Failing to find a client is reported to
 * CloudAvailabilityService, whose state the next isEnabled call reads.
 */
package com.intellij.ml.llm.completion.cloud.inline

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionProviderID
import com.intellij.codeInsight.inline.completion.InlineCompletionProviderPresentation
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.logs.InlineCompletionLogsContainer
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestion
import com.intellij.ide.PowerSaveMode
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.lang.Language
import com.intellij.ml.inline.completion.impl.MLCompletionRequest
import com.intellij.ml.inline.completion.impl.configuration.MLCompletionSettings
import com.intellij.ml.inline.completion.impl.diagnostic.ClientSelected
import com.intellij.ml.inline.completion.impl.diagnostic.CompletionInvoked
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter
import com.intellij.ml.inline.completion.impl.diagnostic.ResultProposals
import com.intellij.ml.inline.completion.impl.inline.MLCompletionDebounce
import com.intellij.ml.inline.completion.impl.inline.MLCompletionInsertHandler
import com.intellij.ml.inline.completion.impl.inline.MLCompletionSuggestionUpdateManager
import com.intellij.ml.inline.completion.impl.inline.MLInlineCompletionProvider
import com.intellij.ml.inline.completion.impl.lang.MLCompletionLanguageUtils
import com.intellij.ml.inline.completion.impl.thirdparty.MLCompletionThirdPartyConflictSupport
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.LocalModelUtils
import com.intellij.ml.llm.completion.cloud.client.CloudCompletionClient
import com.intellij.ml.llm.completion.cloud.execution.CloudAvailabilityService
import com.intellij.ml.llm.completion.cloud.execution.CloudCompletionRequestExecutor
import com.intellij.ml.llm.completion.cloud.experiments.AIAExperimentFetcher
import com.intellij.ml.llm.completion.cloud.inline.debounce.CloudCompletionDebounce
import com.intellij.ml.llm.completion.cloud.inline.removals.CloudCompletionOnRemovalTrigger
import com.intellij.ml.llm.completion.cloud.inline.removals.EditorRemovalsHistory
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKit
import com.intellij.ml.llm.completion.cloud.logs.CloudSpecificLogs
import com.intellij.ml.llm.completion.cloud.privacy.CompletionPrivacyUtils
import com.intellij.ml.llm.completion.cloud.settings.CloudCompletionSettings
import com.intellij.ml.llm.completion.impl.CloudCompletionAuthImpl
import com.intellij.ml.llm.core.providers.LlmLocalModeManager
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.application
import java.time.Instant
import java.util.concurrent.CancellationException
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class CloudInlineCompletionProvider : MLInlineCompletionProvider() {
  override val id: InlineCompletionProviderID = InlineCompletionProviderID("CloudInlineCompletionProvider")

  override val providerPresentation: InlineCompletionProviderPresentation
    get() = CloudInlineCompletionProviderPresentation

  override val insertHandler: MLCompletionInsertHandler = CloudInlineCompletionInsertHandler(id)
  override val suggestionUpdateManager: MLCompletionSuggestionUpdateManager = CloudSuggestionUpdateManager(id)

  override val debounce: MLCompletionDebounce = CloudCompletionDebounce

  /**
   * @return true if cloud completion is enabled, the language is supported **and** the user
   * is authenticated with the assistant allowed for the project
   */
  override fun isEnabled(event: InlineCompletionEvent): Boolean {
    // Checks run from cheapest and most global to per-file ones; any false result stops further
    // work, including the read action needed for backspace events.
    if (!CloudCompletionSettings.getInstance().isEnabled.get()) return false

    if (CloudAvailabilityService.getInstance().shouldSkipDueToUnavailability()) return false

    if (PowerSaveMode.isEnabled()) return false

    if (MLCompletionThirdPartyConflictSupport.getInstance().conflictExists()) {
      return false
    }

    if (!isApplicableEvent(event)) {
      return false
    }
    // A null request, for example from an event with no usable file, disables completion.
    val request = event.toRequest() ?: return false

    val language = MLCompletionLanguageUtils.getMostAccurateLanguage(request)

    val kit = CloudCompletionLanguageKit.get(language, request.fileExtension)

    // A language with no kit, or a kit without settings, counts as unsupported.
    val languageSettings = kit?.languageSettings ?: return false
    if (!languageSettings.isEnabled()) return false

    // Backspace events pass only when the removal history says the last removed line should
    // trigger completion.
    if (event is InlineCompletionEvent.Backspace && !isApplicableBackspaceEvent(event.editor, language)) {
      return false
    }

    // Under test mocking, authentication, privacy, local-model and experimental-kit checks are all
    // skipped.
    if (CloudCompletionClient.isMockedByTests()) {
      return true
    }

    val completionAllowed = CloudCompletionAuthImpl.isAssistantAllowed(request.file.project) &&
                            CloudCompletionAuthImpl.isAuthenticated() &&
                            !CompletionPrivacyUtils.isIgnored(request.file)
    
    // cancel inline completion if local model is in use
    if (LocalModelUtils.isSelectedLocalModelFullLine()) {
      return false
    }
    if (!LocalModelUtils.isLocalModelSelected() && LlmLocalModeManager.isLocalMode()) {
      return false
    }

    // Experimental language kits never complete here, even when every other check passes.
    return completionAllowed && !kit.isExperimental
  }

  override fun isXDebuggerEditorSupported(): Boolean {
    // Debugger editors are served only in EAP builds with the registry flag turned on.
    return application.isEAP && Registry.`is`("completion.cloud.allowInXDebugger")
  }

  /**
   * Inserting a suggestion never starts a new request, and backspace triggers one only when typing
   * triggers are on; other events use the base class rule.
   */
  override fun getEditorIfApplicable(event: InlineCompletionEvent): Editor? {
    if (event is InlineCompletionEvent.SuggestionInserted) return null
    if (event is InlineCompletionEvent.Backspace) {
      return event.editor.takeIf {
        MLCompletionSettings.getInstance().state.triggerOnTypings
      }
    }
    return super.getEditorIfApplicable(event)
  }

  override suspend fun getSuggestionDebounced(request: InlineCompletionRequest): InlineCompletionSuggestion {
    onStarted(request)
    // The cloud log marker is set only when the editor has a logs container; a null container is
    // still handed to the reporter.
    val logsContainer = InlineCompletionLogsContainer.get(request.editor)?.apply {
      setCloudLogsShare()
    }
    val sessionLogger = MLCompletionSessionEventsReporter(request.requestId, logsContainer)
    // Every path that ends without a suggestion fires an empty ResultProposals, so each
    // CompletionInvoked gets a matching result event.
    try {
      sessionLogger.fire {
        CompletionInvoked(request, timestamp = Instant.now(),
                          experimentGroup = AIAExperimentFetcher.getInstance()?.getExperimentNumber(request.file.language))
      }
      val cloudRequest = CloudCompletionRequest.of(request)
      // A request that cannot be converted yields an empty suggestion without contacting any
      // client.
      if (cloudRequest == null) {
        sessionLogger.fire { ResultProposals(emptyList(), Instant.now()) }
        return InlineCompletionSuggestion.Empty
      }
      onRequestInitialized(cloudRequest as MLCompletionRequest)
      val indicator = CloudInlineProgressIndicator(cloudRequest)
      // The labelled returns leave only the indicator block, so a missing client or proposal
      // becomes a null result and then an empty suggestion.
      val result = indicator.displayDuring {
        val client = getClient(cloudRequest) ?: return@displayDuring null

        val executable = CloudCompletionRequestExecutor(client)

        val proposal = executable.run(cloudRequest) ?: return@displayDuring null

        checkUxCompatibilityAndGetSuggestion(proposal, cloudRequest)
      }

      if (result != null) return result

      sessionLogger.fire { ResultProposals(emptyList(), Instant.now()) }
      return InlineCompletionSuggestion.Empty
    } catch (e: CancellationException) {
      sessionLogger.fire { ResultProposals(emptyList(), Instant.now()) }
      throw e
    }
  }

  /**
   * Resolves the client for this request, logs which one was chosen and records it, along with the
   * LLM plugin version, in the request's logs container.
   */
  private suspend fun getClient(request: CloudCompletionRequest): CloudCompletionClient<*>? {
    val client = CloudCompletionClient.get(request)
    // Fired before the null check, so a missing client is still logged, with a null name.
    request.sessionLogger.fire { ClientSelected(client?.name) }

    if (client == null) {
      // Reporting the failure feeds shouldSkipDueToUnavailability, which isEnabled consults on
      // later events.
      CloudAvailabilityService.getInstance().registerFailed()
      return null
    }

    request.logsContainer?.add(CloudSpecificLogs.ModelExecution.COMPLETION_CLIENT.with(client::class.java))
    // The version is logged only when the plugin is found and reports a version.
    PluginManagerCore.getPlugin(PluginId.getId("com.intellij.ml.llm"))?.version?.let { pluginVersion ->
      request.logsContainer?.add(CloudSpecificLogs.ModelExecution.LLM_PLUGIN_VERSION.with(pluginVersion))
    }

    return client
  }

  /**
   * Reads the editor's last removed line under a read action; if there is no history or no removed
   * line, the backspace does not trigger completion.
   */
  private fun isApplicableBackspaceEvent(editor: Editor, language: Language): Boolean {
    val removedLastLine = runReadAction {
      EditorRemovalsHistory.get(editor)?.lastRemovedLine
    } ?: return false

    return CloudCompletionOnRemovalTrigger.shouldTriggerOnRemoval(language, removedLastLine)
  }
}
