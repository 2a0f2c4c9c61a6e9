// Stand-in for the host platform's version control: file paths, revisions, changes and the project's roots.
package com.intellij.openapi.vcs

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

/** A path of a file that may not exist. */
class FilePath(val path: String) {
  val virtualFile: VirtualFile? get() = LocalFileSystem.getInstance().findFileByNioFile(Path.of(path))
  val name: String get() = Path.of(path).fileName.toString()
}

enum class FileStatus { ADDED, MODIFIED, DELETED, UNKNOWN }

/** A root of version control in a project. */
class VcsRoot(val path: VirtualFile)

/** The version control roots of a project, as the user set them up. */
@Service(Service.Level.PROJECT)
class ProjectLevelVcsManager {
  @Volatile
  var allVcsRoots: Array<VcsRoot> = emptyArray()

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ProjectLevelVcsManager = project.service()
  }
}
