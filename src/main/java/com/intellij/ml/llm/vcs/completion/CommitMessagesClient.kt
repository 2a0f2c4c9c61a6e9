/*
 * Produces inline commit-message suggestions by asking a cloud LLM for the words that follow what
 * the user has typed. composeContext hands the request to CommitMessagesCloudCompletionContext,
 * and getVariants uses that context to build a prompt, send it and shape the answer. The prompt
 * holds the typed prefix, the branch name, the last commit message and a diff trimmed to fit a
 * token budget. The model is sent the request with temperature 0, its streamed text is joined, and
 * the echoed prefix is cut off so that only the continuation is proposed.
 */
package com.intellij.ml.llm.vcs.completion

import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.utils.attributes.Attributes
import com.intellij.ml.inline.completion.impl.StreamingProposal
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionLogger
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.client.CloudCompletionClient
import com.intellij.ml.llm.core.COMPLETION_INLINE_PROMPT_ID
import com.intellij.ml.llm.core.clients.AiaLlmProviderClient
import com.intellij.ml.llm.core.models.LlmProfileService
import com.intellij.ml.llm.core.models.api.AiaLlmStreamText
import com.intellij.ml.llm.grazie.adapters.LLMChatPrivacySafe
import com.intellij.ml.llm.grazie.adapters.buildPrivacySafe
import com.intellij.ml.llm.privacy.extensions.privacySafe
import com.intellij.ml.llm.privacy.trustedStringBuilders.privacyConst
import com.intellij.ml.llm.tokenizer.TokenQuota
import com.intellij.ml.llm.tokenizer.Tokenizer
import com.intellij.ml.llm.tokenizer.TokenizerAccessPointService
import com.intellij.ml.llm.tokenizer.TrimTokenizer
import com.intellij.ml.llm.tokenizer.fus.PromptSource
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList

internal object CommitMessagesClient : CloudCompletionClient<CommitMessagesCloudCompletionContext> {
  private val LOG = MLCompletionLogger(
    Logger.getInstance(CommitMessagesClient::class.java),
    MLCompletionLogger.FeatureType.Completion
  )

  override val name: String
    get() = "Commit Message"

  override suspend fun composeContext(
    request: CloudCompletionRequest,
  ): CommitMessagesCloudCompletionContext? {
    return CommitMessagesCloudCompletionContext.composeFrom(request)
  }

  override suspend fun getVariants(
    context: CommitMessagesCloudCompletionContext,
  ): List<StreamingProposal> {
    val message = composeMessage(context) ?: return emptyList()
    // The whole stream is collected before anything is proposed, so the single proposal below
    // arrives as one finished chunk rather than token by token.
    val fullResponse = send(context.requestSnapshot.project, message).joinToString(separator = "")
    // The prompt asks the model to repeat the typed text first. For example, if the user typed
    // "Fix " and the model answered "Fix null check in parser", the proposal is "null check in
    // parser". An answer that does not start with the prefix yields no proposal.
    val proposedCompletion = if (context.typedPrefix.isNotEmpty()) {
      val prefix = context.typedPrefix.unwrap()
      if (fullResponse.startsWith(prefix)) {
        fullResponse.removePrefix(prefix)
      } else {
        return emptyList()
      }
    } else {
      fullResponse
    }

    return listOf(StreamingProposal(flowOf(StreamingProposal.Data(proposedCompletion))))
  }

  private suspend fun composeMessage(context: CommitMessagesCloudCompletionContext): LLMChatPrivacySafe? {
    val tokensLimit = TokenQuota.commitMessageCompletionTokenLimit
    val profileId =
      ApplicationManager.getApplication().service<LlmProfileService>().getLlmProfileId(COMPLETION_INLINE_PROMPT_ID)
    val tokenizer = TokenizerAccessPointService.getInstance().getTokenizer(profileId)
    val lightContextTokensCount = tokenizer.countAll(
      context.typedPrefix.unwrap(),
      context.branchName?.unwrap(),
      context.lastCommitMessage?.unwrap()
    )
    // The prefix, branch and last commit together may use at most a third of the quota. If the
    // quota were 600, a count above 200 would abort the session.
    if (lightContextTokensCount > tokensLimit / 3) {
      LOG.info("[AI Completion] 'prefix + branchName + lastCommitMessage' is already too long (>= ${tokensLimit / 3} tokens). Aborting completion session.")
      return null
    }
    // The diff gets what remains after the light context, less a sixth of the quota. With a quota
    // of 600 and 150 light tokens, that is 600 - 150 - 100 = 350 tokens for the diff.
    val changesTokensLimit = tokensLimit - lightContextTokensCount - (tokensLimit / 6)

    // The cast requires the profile's tokenizer to be a TrimTokenizer; any other type throws
    // ClassCastException here.
    val changeDiff = context.changesDiff?.let { (tokenizer as TrimTokenizer).privacySafe.trim(it, changesTokensLimit, PromptSource.COMMIT_MESSAGE_COMPLETION) }

    // listOfNotNull drops missing parts, so an absent branch, last commit or diff adds no context
    // line.
    val contextElements =
      listOfNotNull(
        context.branchName?.let { "Current branch: %s".privacyConst.format(it) },
        context.lastCommitMessage?.let { "Last commit message: %s".privacyConst.format(it) },
        changeDiff?.let { "Local repository changes:\n```diff\n%s\n```".privacyConst.format(it) },
      )

    return LLMChat.buildPrivacySafe {
      user(
        (
          """
          You are being used within IntelliJ's commit message window.
          A user is about to write a commit message for their changes.
          
          Your task:
          1. Make sure your output begins exactly where the user’s already typed message left off.
          2. Offer only the next few words (not more than 10) that would be most useful for the user’s commit message — no explanations, no alternatives.
          3. Output already typed message followed by your suggested raw words without any surrounding quotes, formatting, or additional commentary.
          4. Please try to follow the format of the last user's commit message if possible.
          
          Context:
          """
        .trimIndent() + "\n"
        ).privacyConst
      )

      // Each context part goes in as its own bulleted user message, after the instructions and
      // before the typed text.
      contextElements.forEach { item ->
        user("- %s".privacyConst.format(item))
      }

      // The typed prefix is always sent, even when it is empty.
      user("The user has typed:\n```\n%s\n```".privacyConst.format(context.typedPrefix))
    }
  }


  /**
   * Null or empty texts count as zero tokens and are never passed to the tokenizer.
   */
  private fun Tokenizer.countAll(vararg texts: String?) = texts.fold(0) { acc, text -> acc + if (!text.isNullOrEmpty()) count(text) else 0 }

  private suspend fun send(project: Project?, message: LLMChatPrivacySafe): List<String> {
    // A null reply from the client becomes an empty list, which getVariants joins into an empty
    // response.
    val result = AiaLlmProviderClient.getClient().sendChatRequest(
      project = project,
      promptId = COMPLETION_INLINE_PROMPT_ID,
      message = message,
      attributes = Attributes().put(LLMParameters.temperature, Attributes.Value.Double(0.0)),
    ) ?: return listOf()

    // Non-text stream events are skipped, and only the text chunks are kept, in the order they
    // arrived.
    return result.filterIsInstance<AiaLlmStreamText>().map { it.content }.toList()
  }
}
