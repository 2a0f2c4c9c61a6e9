/*
 * Adapts the repomap-based similar-places context strategy to a completion request by wiring it to
 * IntelliJ file system, workspace and document providers. A new strategy is built on every
 * createStrategy call. The repomap itself is not fetched up front; it comes from the project's
 * RepoMapOnAllReferencesService through a provider lambda.
 */
package com.intellij.ml.llm.completion.cloud.context.mainEditor

import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy
import ai.jetbrains.code.features.repomap.RepoMap
import ai.jetbrains.code.features.repomap.completion.context.strategy.SimilarPlacesByRepomapStrategyConfiguration
import ai.jetbrains.code.features.repomap.completion.context.strategy.similarPlacesByRepomapStrategy

import com.intellij.ml.llm.codeEngine.IJFileSystemProvider
import com.intellij.ml.llm.codeEngine.IJProjectDocumentProvider
import com.intellij.ml.llm.codeEngine.IJProjectWorkspaceProvider
import com.intellij.ml.llm.codeEngine.IJVirtualPath
import com.intellij.ml.llm.codeEngine.repomap.everything.RepoMapOnAllReferencesService
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.openapi.components.service
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPsiElementPointer

class CodeEngineCommonStrategiesRepomapClosure internal constructor(private val configuration: SimilarPlacesByRepomapStrategyConfiguration) : CodeEngineContextCollectorAdapter() {
  override val id: String = "Repomap"

  /**
   * The lambda reads the service each time it is invoked, so it sees whatever map is current then.
   * If the service holds none yet, the call throws IllegalStateException through error.
   */
  private fun repoMapProvider(request: CloudCompletionRequest): () -> RepoMap<IJVirtualPath, SmartPsiElementPointer<out PsiElement>> = {
    request.project.service<RepoMapOnAllReferencesService>().repoMap ?: error("RepoMap is not initialized")
  }

  override suspend fun createStrategy(request: CloudCompletionRequest): ContextCollectionStrategy<IJVirtualPath> =
    similarPlacesByRepomapStrategy(
      IJFileSystemProvider.ReadOnly,
      IJProjectWorkspaceProvider(request.project),
      repoMapProvider(request),
      IJProjectDocumentProvider,
      configuration = configuration
    )
}
