/*
 * Builds the context for cloud completion of commit messages. composeFrom first reads the commit
 * workflow UI on the EDT, then reads the typed text under a read action, then runs the slower VCS
 * work in a blocking block. That block picks the changes to describe, finds a VCS root from them,
 * asks that root's log provider for the current branch and last commit message, and renders the
 * changes as a diff. Every gathered value is a PSString, and any missing piece becomes null.
 */
package com.intellij.ml.llm.vcs.completion

import com.intellij.ml.inline.completion.execution.MLCompletionContext
import com.intellij.ml.inline.completion.impl.MLCompletionRequest
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.privacy.PSString
import com.intellij.ml.llm.privacy.extensions.privacySafe
import com.intellij.ml.llm.vcs.LLMVcsPatchBuilder
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.progress.coroutineToIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.FileStatus
import com.intellij.openapi.vcs.ProjectLevelVcsManager
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.CurrentContentRevision
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.vcs.commit.CommitWorkflowUi
import com.intellij.vcs.log.VcsLogProvider
import com.intellij.vcs.log.impl.VcsLogManager
import com.intellij.vcs.log.util.VcsLogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Branch name, last commit message and diff are null when no root or provider is found, or when
 * the patch is empty; typedPrefix is always present.
 */
class CommitMessagesCloudCompletionContext(
  val typedPrefix: PSString,
  val branchName: PSString?,
  val lastCommitMessage: PSString?,
  val changesDiff: PSString?,
  override val requestSnapshot: MLCompletionRequest.Snapshot
): MLCompletionContext() {

  companion object {

    /**
     * Returns null when the workflow UI cannot be obtained or the caret is not at the end of the
     * document; otherwise always returns a context.
     */
    suspend fun composeFrom(request: CloudCompletionRequest): CommitMessagesCloudCompletionContext? {
      val requestSnapshot = request.snapshot()

      val workflowUi = getWorkflowUi(request) ?: return null
      val project = request.project
      val editor = request.parameters.editor
      val document = editor.document

      // The typed prefix is only available when the caret is at the end of the document
      val typedPrefix = readAction {
        if (editor.caretModel.offset != document.textLength) {
          return@readAction null
        }
        document.privacySafe(project).text
      } ?: return null

      // coroutineToIndicator runs the blocking VCS and patch calls with a progress indicator tied
      // to this coroutine, so cancelling the request cancels them.
      return coroutineToIndicator {
        val changes = workflowUi.getChanges()
        val root = project.findAnyRelatedRoot(changes)
        val vcsLogProvider = root?.let { project.getVcsLogProvider(it) }
        // Branch and last commit are fetched only when both a root and its provider were found,
        // but the diff is computed regardless.
        val branchName = if (vcsLogProvider != null && root != null) vcsLogProvider.getBranchName(root) else null
        val lastCommitMessage = if (vcsLogProvider != null && root != null) vcsLogProvider.getLastCommitMessage(root) else null
        val changesDiff = project.getChangesDiff(changes)

        CommitMessagesCloudCompletionContext(typedPrefix = typedPrefix,
                                             branchName = branchName,
                                             lastCommitMessage = lastCommitMessage,
                                             changesDiff = changesDiff,
                                             requestSnapshot = requestSnapshot)
      }
    }

    private suspend fun getWorkflowUi(request: CloudCompletionRequest): CommitWorkflowUi? =
      withContext(Dispatchers.EDT, CommitWorkflowUiReader(request))

    private fun CommitWorkflowUi.getChanges(): VcsChanges {
      // Unversioned files the user checked are added as ADDED changes. If nothing is included, for
      // example when every file is unchecked, the fallback is every displayed change.
      val includedChanges = includedChanges + doGetIncludedUnversionedFiles()
      return if (includedChanges.isNotEmpty()) {
        VcsChanges.OnlyIncluded(includedChanges)
      } else {
        VcsChanges.All(displayedChanges)
      }
    }

    private fun CommitWorkflowUi.doGetIncludedUnversionedFiles(): List<Change> {
      // A null before-revision marks each file as newly added, with its current disk content as
      // the after-revision.
      return includedUnversionedFiles.map { file -> Change(null, CurrentContentRevision(file), FileStatus.ADDED) }
    }

    private fun Project.getChangesDiff(changes: VcsChanges): PSString? {
      val patches = LLMVcsPatchBuilder(this).addPatches(changes.changes,
                                                        honorExcludedFromCommit = changes is VcsChanges.OnlyIncluded).toPSString()
      // An empty patch text is turned into null, so no empty diff reaches the context.
      return patches.takeIf { it.unwrap().isNotEmpty() }
    }

    private fun VcsLogProvider.getBranchName(root: VirtualFile): PSString? = getCurrentBranch(root)?.let { CommitMessageBranchPrivacyWrapper(it).getBranch() }

    /**
     * Returns the root of the first change whose after-revision resolves to one. Deleted files
     * have no after-revision and are skipped.
     */
    private fun Project.findAnyRelatedRoot(changes: VcsChanges): VirtualFile? {
      for (change in changes.changes) {
        val root = change.afterRevision?.file?.let { VcsLogUtil.getActualRoot(this, it) }
        if (root != null) {
          return root
        }
      }

      return null
    }

    /**
     * Providers are looked up for all VCS roots and then indexed by the root found from the
     * changes. A root without a provider yields null.
     */
    private fun Project.getVcsLogProvider(root: VirtualFile): VcsLogProvider? {
      val vcsManager = ProjectLevelVcsManager.getInstance(this)
      val roots = vcsManager.allVcsRoots.toList()
      val providers = VcsLogManager.findLogProviders(roots, this)
      return providers[root]
    }

    private fun VcsLogProvider.getLastCommitMessage(root: VirtualFile): PSString? {
      // The requirement lambda asks for a single commit. A repository with no commits gives an
      // empty list and so null.
      val recentCommits = this.readFirstBlock(root) { 1 }
      val commit = recentCommits.commits.firstOrNull() ?: return null
      return commit.privacySafe?.fullMessage
    }

    /**
     * Records whether the changes were explicitly included or are the fallback, which
     * getChangesDiff uses to set honorExcludedFromCommit.
     */
    private sealed interface VcsChanges {

      val changes: List<Change>

      data class OnlyIncluded(override val changes: List<Change>) : VcsChanges
      data class All(override val changes: List<Change>) : VcsChanges

    }

  }

}
