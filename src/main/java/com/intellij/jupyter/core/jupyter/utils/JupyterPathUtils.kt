/*
 * Turns a file path into a short display string, trying in order the first module base path that
 * contains the file, then the project base path, then the user home, and lastly the absolute path.
 * The notebook-relative variant takes the module or project step only when the notebook shares
 * that root, and then measures from the notebook's folder. Results use forward slashes, except the
 * home-relative form, which is left as FileUtil returns it.
 */
package com.intellij.jupyter.core.jupyter.utils

import com.intellij.jupyter.core.jupyter.helper.basePath
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.SystemProperties
import java.nio.file.Path
import kotlin.io.path.absolutePathString

object JupyterPathUtils {
  fun getFileUserPresentableString(file: Path, project: Project): String {
    // Modules without a base path are skipped, and the first match in module order wins.
    val modulePath = ProjectUtil.getModules(project).asSequence().mapNotNull {
      it.basePath
    }.firstOrNull {
      file.startsWith(it)
    }
    if (modulePath != null) {
      // For example, module /p/m and file /p/m/a/b.py give a/b.py.
      return Path.of(modulePath).relativize(file).toString().replace('\\', '/')
    }

    val projectBasePath = project.basePath
    if (projectBasePath != null && file.startsWith(projectBasePath)) {
      val projectPath = Path.of(projectBasePath)
      return projectPath.relativize(file).toString().replace('\\', '/')
    }

    val homePath = Path.of(SystemProperties.getUserHome())
    if (file.startsWith(homePath)) {
      return FileUtil.getLocationRelativeToUserHome(file.absolutePathString())
    }
    return file.absolutePathString().replace('\\', '/')
  }

  fun getFileNotebookRelativedString(file: Path, project: Project, notebookPath: Path): String {
    val modulePath = ProjectUtil.getModules(project).asSequence().mapNotNull {
      it.basePath
    }.firstOrNull {
      file.startsWith(it) && notebookPath.startsWith(it)
    }
    // If the notebook has no parent, the project and home checks are tried instead.
    if (modulePath != null && notebookPath.parent != null) {
      return (notebookPath.parent).relativize(file).toString().replace('\\', '/')
    }

    val projectBasePath = project.basePath
    if (projectBasePath != null && file.startsWith(projectBasePath) && notebookPath.startsWith(projectBasePath)) {
      if (notebookPath.parent != null) {
        return notebookPath.parent.relativize(file).toString().replace('\\', '/')
      }
    }

    val homePath = Path.of(SystemProperties.getUserHome())
    if (file.startsWith(homePath)) {
      return FileUtil.getLocationRelativeToUserHome(file.absolutePathString())
    }
    return file.absolutePathString().replace('\\', '/')
  }
}
