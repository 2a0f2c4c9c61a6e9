/*
 * Installs the AI assistant plug-in, plus the agent plug-in where it is available, from the
 * marketplace so they take effect after a restart, and publishes progress as a state flow.
 * installPlugins sets an InProgress state holding a replaying result flow and runs doInstall in
 * the service scope. A collector started at construction returns the state to NotStarted when that
 * result is a cancellation.
 */
package com.intellij.llmInstaller

import com.intellij.ide.plugins.PluginInstaller
import com.intellij.ide.plugins.marketplace.MarketplaceRequests
import com.intellij.llmInstaller.api.AiPluginCoreConstants
import com.intellij.llmInstaller.ui.promo2.isJunieAvailable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.extensions.PluginId
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val LOG = logger<UnifiedAIPluginsInstaller>()

/**
 * Installs the AI plug-ins (the assistant, and the agent where it is offered) from the marketplace in one go.
 */
@Service(Service.Level.APP)
class UnifiedAIPluginsInstaller(private val coroutineScope: CoroutineScope) {
  companion object {
    fun getInstance(): UnifiedAIPluginsInstaller = ApplicationManager.getApplication().service()
  }

  // Starts at NotStarted; only installPlugins and resetOnCancellation change it.
  private val state = MutableStateFlow<PluginInstallationState>(PluginInstallationState.NotStarted)

  val assistantInstallationResult: StateFlow<PluginInstallationState> = state.asStateFlow()

  init {
    coroutineScope.launch { resetOnCancellation() }
  }

  // The last started job; while it is active a new call starts nothing.
  private var installation: Job? = null

  /**
   * Starts the installation unless one is running; the outcome is replayed by the new InProgress state.
   */
  @Synchronized
  fun installPlugins(): Job? {
    // The method's lock keeps two callers from both passing this check.
    if (installation?.isActive == true) return null
    // replay = 1 keeps the outcome for collectors that subscribe after it was emitted.
    val result = MutableSharedFlow<Result<Boolean>>(replay = 1)
    state.value = PluginInstallationState.InProgress(result)
    val job = coroutineScope.launch { result.emit(doInstall()) }
    job.invokeOnCompletion {
      // A job cancelled before doInstall returns emits nothing, so a Cancelled failure is put in
      // for resetOnCancellation to see.
      if (it is CancellationException) result.tryEmit(Result.failure(PluginInstallationOutcomeFailure.Cancelled()))
    }
    installation = job
    return job
  }

  private suspend fun doInstall(): Result<Boolean> = withContext(Dispatchers.IO) {
    val ids = buildSet {
      add(AiPluginCoreConstants.LLM_PLUGIN_ID)
      if (isJunieAvailable()) add(AiPluginCoreConstants.JUNIE_PLUGIN_ID)
    }
    try {
      val descriptors = MarketplaceRequests.getInstance().loadLastCompatiblePluginDescriptors(ids)
      // Example: both IDs requested but only the assistant's descriptor returned leaves the
      // agent's ID missing, and nothing is installed.
      val missing = ids - descriptors.map { it.pluginId }.toSet()
      if (missing.isNotEmpty()) {
        return@withContext Result.failure(PluginInstallationOutcomeFailure.Failed(
          LLMInstallerBundle.message("ai.hub.not.installed.error.not.found", missing.joinToString(transform = PluginId::idString))))
      }
      descriptors.forEach { PluginInstaller.installAfterRestart(it) }
      Result.success(true)
    }
    catch (e: IOException) {
      LOG.info("AI plug-ins installation failed: ${e.message}")
      Result.failure(PluginInstallationOutcomeFailure.Failed(LLMInstallerBundle.message("ai.hub.not.installed.error.marketplace", e.message ?: ""), e))
    }
  }

  /**
   * A cancelled installation brings the enable button back.
   */
  private suspend fun resetOnCancellation() {
    @Suppress("UNCHECKED_CAST")
    val inProgress = InProgressFlow(state)
      as Flow<PluginInstallationState.InProgress>
    // collectLatest stops following an older result once a newer InProgress arrives.
    inProgress.collectLatest { current ->
      current.result.collect {
        if (it.exceptionOrNull() is PluginInstallationOutcomeFailure.Cancelled) {
          // compareAndSet leaves the state alone if a newer installation has already replaced this
          // InProgress.
          state.compareAndSet(current, PluginInstallationState.NotStarted)
        }
      }
    }
  }
}
