// Stand-in for the host platform's log helpers: the version control root of a file.
package com.intellij.vcs.log.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.ProjectLevelVcsManager
import com.intellij.openapi.vfs.VirtualFile

object VcsLogUtil {
  /** The innermost root that holds [path]. */
  @JvmStatic
  fun getActualRoot(project: Project, path: FilePath): VirtualFile? =
    ProjectLevelVcsManager.getInstance(project).allVcsRoots.map { it.path }.filter { path.path.startsWith(it.path.trimEnd('/') + "/") }
      .maxByOrNull { it.path.length }
}
