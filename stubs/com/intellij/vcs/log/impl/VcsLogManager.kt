// Stand-in for the host platform's log manager: the log providers of version control roots, which version control plug-ins register.
package com.intellij.vcs.log.impl

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.VcsRoot
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.vcs.log.VcsLogProvider

object VcsLogManager {
  private val EP_NAME = ExtensionPointName<VcsLogProvider>("com.intellij.logProvider")

  /** The provider of each root; the first registered one serves every root. */
  @JvmStatic
  fun findLogProviders(roots: Collection<com.intellij.openapi.vcs.VcsRoot>, project: Project): Map<VirtualFile, VcsLogProvider> {
    val provider = EP_NAME.extensionList.firstOrNull() ?: return emptyMap()
    return roots.associate { it.path to provider }
  }
}
