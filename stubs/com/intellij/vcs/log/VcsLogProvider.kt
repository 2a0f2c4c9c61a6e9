// Stand-in for the host platform's version control log: the current branch and the recent commits of a root.
package com.intellij.vcs.log

import com.intellij.openapi.vfs.VirtualFile

interface VcsCommitMetadata {
  val fullMessage: String
}

class DetailedLogData(val commits: List<VcsCommitMetadata>)

interface VcsLogProvider {
  fun getCurrentBranch(root: VirtualFile): String?

  /** The most recent commits of [root], as many as [commitCount] asks for. */
  fun readFirstBlock(root: VirtualFile, commitCount: () -> Int): DetailedLogData
}
