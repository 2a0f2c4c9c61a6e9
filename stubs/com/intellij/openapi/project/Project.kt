// Stand-in for the host platform's project: a folder with its own services and message bus.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.vfs.VirtualFile

interface Project : ComponentManager {
  val name: String
  val basePath: String?
  val isOpen: Boolean
  val isDefault: Boolean
  val locationHash: String get() = name + Integer.toHexString(basePath.hashCode())

  @Deprecated("Use guessProjectDir")
  val baseDir: VirtualFile?
}

fun Project.guessProjectDir(): VirtualFile? = @Suppress("DEPRECATION") baseDir

/** Marks a part that may run while indexes are being built. */
interface DumbAware

abstract class ProjectManager {
  abstract val openProjects: Array<Project>
  abstract val defaultProject: Project

  companion object {
    @JvmStatic
    fun getInstance(): ProjectManager = com.intellij.openapi.components.service()
  }
}
