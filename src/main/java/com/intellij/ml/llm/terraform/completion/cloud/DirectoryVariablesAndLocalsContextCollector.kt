/*
 * Builds, for each cloud completion request, the HCL context collection strategy by passing
 * IntelliJ-backed providers to a library factory. The request's project feeds the workspace and
 * text search providers. The language, read-only file system and document providers are shared
 * objects, and a regex-based variables provider reads through that same document provider.
 */
package com.intellij.ml.llm.terraform.completion.cloud

import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy
import ai.grazie.code.features.hcl.completion.HclDirectoryVariablesAndLocalsStrategyConfiguration
import ai.grazie.code.features.hcl.completion.hclDirectoryVariablesAndLocalsStrategy
import ai.grazie.code.features.hcl.completion.providers.RegexHclVariablesProvider
import com.intellij.ml.llm.codeEngine.IJFileSystemProvider
import com.intellij.ml.llm.codeEngine.IJLanguageProvider
import com.intellij.ml.llm.codeEngine.IJProjectDocumentProvider
import com.intellij.ml.llm.codeEngine.IJProjectWorkspaceProvider
import com.intellij.ml.llm.codeEngine.IJTextSearchProvider
import com.intellij.ml.llm.codeEngine.IJVirtualPath
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.context.mainEditor.CodeEngineContextCollectorAdapter

class DirectoryVariablesAndLocalsContextCollector : CodeEngineContextCollectorAdapter() {
  override val id: String = "DirectoryVariablesAndLocals"

  override suspend fun createStrategy(request: CloudCompletionRequest): ContextCollectionStrategy<IJVirtualPath> {
    // Created once and passed both as the workspace provider and into the plain text search
    // provider, so search and workspace lookups see the same project.
    val workspaceProvider = IJProjectWorkspaceProvider(request.project)
    return hclDirectoryVariablesAndLocalsStrategy(
      IJLanguageProvider,
      IJFileSystemProvider.ReadOnly,
      workspaceProvider,
      IJProjectDocumentProvider,
      IJTextSearchProvider.Plain(request.project, workspaceProvider),
      RegexHclVariablesProvider(IJProjectDocumentProvider),
      HclDirectoryVariablesAndLocalsStrategyConfiguration(),
    )
  }
}
