// Stand-in for the host platform's commit window: the changes shown and those the user included.
package com.intellij.vcs.commit

import com.intellij.openapi.util.Key
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.changes.Change

interface CommitWorkflowUi {
  val displayedChanges: List<Change>
  val includedChanges: List<Change>
  val includedUnversionedFiles: List<FilePath>

  companion object {
    /** The commit window of a commit message editor, kept with the editor. */
    @JvmField
    val KEY: Key<CommitWorkflowUi> = Key.create("CommitWorkflowUi")
  }
}
