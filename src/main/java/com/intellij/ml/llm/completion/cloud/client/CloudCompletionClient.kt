package com.intellij.ml.llm.completion.cloud.client

import com.intellij.ml.inline.completion.execution.MLCompletionContext
import com.intellij.ml.inline.completion.impl.StreamingProposal
import com.intellij.ml.inline.completion.impl.kit.StreamingPolicy
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.LocalModelUtils
import com.intellij.ml.llm.completion.cloud.client.mainEditor.ThirdPartyClient
import com.intellij.ml.llm.completion.cloud.client.selection.ClientSelectionStrategy
import com.intellij.ml.llm.core.models.LlmProfileService
import com.intellij.fullLine.vcs.CommitMessageFakeLanguage
import com.intellij.ml.llm.terminal.completion.TerminalCompletionClient
import com.intellij.ml.llm.vcs.completion.CommitMessagesClient
import com.intellij.ml.llm.xdebugger.completion.XDebuggerCloudCompletionContext
import com.intellij.ml.llm.xdebugger.completion.XDebuggerClient
import org.jetbrains.plugins.terminal.block.prompt.lang.TerminalPromptLanguage

/** Asks a model for the proposals of a request: composes what the model is asked with, then sends it. */
interface CloudCompletionClient<Context : MLCompletionContext> {
  /**
   * Appears in logs and diagnostics to tell clients apart.
   */
  val name: String

  /** How this client's proposals are shown while they stream in; null leaves it to the language. */
  val streamingPolicy: StreamingPolicy? get() = null

  /**
   * Null means no context could be composed, and no variants are asked for.
   */
  suspend fun composeContext(request: CloudCompletionRequest): Context?

  suspend fun getVariants(context: Context): List<StreamingProposal>?

  companion object {
    // Volatile, so a client set from a test thread is seen by request coroutines on other threads.
    @Volatile
    private var mockedByTests: CloudCompletionClient<*>? = null

    /**
     * The client for [request]: the terminal's, the commit message's and the debugger's for their editors, else the one
     * the first applicable selection strategy gives for the models the service offers.
     */
    suspend fun get(request: CloudCompletionRequest): CloudCompletionClient<*>? {
      // The first match wins. A test's client overrides everything, and a selected local model
      // also serves terminal, commit message and debugger editors.
      mockedByTests?.let { return it }
      if (LocalModelUtils.isLocalModelSelected()) return ThirdPartyClient
      if (request.languageKit.languageSettings.language == TerminalPromptLanguage) return TerminalCompletionClient
      if (request.languageKit.languageSettings.language == CommitMessageFakeLanguage) return CommitMessagesClient
      if (XDebuggerCloudCompletionContext.isDebuggerExpressionEditor(request)) return XDebuggerClient
      val profiles = LlmProfileService.getInstance().getProfiles()
      // Strategies are tried in the order of ALL. One that applies but gives null lets the next
      // one try.
      for (strategy in ClientSelectionStrategy.ALL) {
        if (strategy.isApplicable(request, profiles)) strategy.resolveClient(request, profiles)?.let { return it }
      }
      // Null when no strategy gives a client for these profiles.
      return null
    }

    /** Whether a test put a client in place of the selection; such requests need no sign-in. */
    fun isMockedByTests(): Boolean = mockedByTests != null

    /** Lets a test's own client serve every request; null returns to the selection. */
    fun mockForTests(client: CloudCompletionClient<*>?) {
      // Must be set back to null after the test; otherwise this client keeps serving every later
      // request.
      mockedByTests = client
    }
  }
}
