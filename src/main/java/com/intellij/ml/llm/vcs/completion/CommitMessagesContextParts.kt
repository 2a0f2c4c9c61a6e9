package com.intellij.ml.llm.vcs.completion

import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.privacy.PSString
import com.intellij.ml.llm.privacy.trustedStringBuilders.privacyConst
import com.intellij.vcs.commit.CommitWorkflowUi
import kotlinx.coroutines.CoroutineScope

/** A branch name, which the user chose to share with the repository's readers. */
internal class CommitMessageBranchPrivacyWrapper(private val branch: String) {
  /**
   * The branch name is wrapped as it is.
   */
  fun getBranch(): PSString = branch.privacyConst
}

/** The commit window that the request's editor belongs to, read on the EDT. */
internal class CommitWorkflowUiReader(private val request: CloudCompletionRequest) :
  suspend (CoroutineScope) -> CommitWorkflowUi? {
  /**
   * Null when the editor holds nothing under CommitWorkflowUi.KEY; [scope] is not used.
   */
  override suspend fun invoke(scope: CoroutineScope): CommitWorkflowUi? = request.editor.getUserData(CommitWorkflowUi.KEY)
}
