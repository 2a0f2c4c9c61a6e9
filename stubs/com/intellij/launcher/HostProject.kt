// Part of the host stand-in's launcher: a project for one folder, with its services, tool windows and startup activities.
package com.intellij.launcher

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.startup.StartupActivity
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.nio.file.Path

class HostProject(val application: HostApplication, val dir: Path)
  : HostComponentManager(application.plugin, Service.Level.PROJECT, application.messageBus, application.plugin.projectListeners), Project {
  override val name: String = dir.fileName?.toString() ?: dir.toString()
  override val basePath: String = dir.toString().replace('\\', '/')
  override val isOpen: Boolean get() = !isDisposed
  override val isDefault: Boolean = false

  @Deprecated("Use guessProjectDir")
  override val baseDir: VirtualFile? get() = LocalFileSystem.getInstance().findFileByNioFile(dir)

  /** Completes when every startup activity has run. */
  lateinit var startupJob: Job
    private set

  init {
    registerService(ToolWindowManager::class.java, HostToolWindowManager(this))
  }

  override fun constructorArgument(type: Class<*>): Any? = when (type) {
    Project::class.java -> this
    CoroutineScope::class.java -> childScope()
    else -> null
  }

  internal fun runStartupActivities() {
    // Background startup activities run at once, in order with the others, and are created under
    // the postStartupActivity name, whereas the platform starts them later in the background.
    val entries = plugin.extensions("com.intellij.postStartupActivity") + plugin.extensions("com.intellij.backgroundPostStartupActivity")
    // The project is in dumb mode while it opens, as while the host scans and indexes it.
    val dumbMode = messageBus.syncPublisher(DumbService.DUMB_MODE)
    dumbMode.enteredDumbMode()
    startupJob = coroutineScope.launch {
      try {
        for (entry in entries) {
          when (val activity = application.createExtension("com.intellij.postStartupActivity", entry, this@HostProject)) {
            is ProjectActivity -> activity.execute(this@HostProject)
            is StartupActivity -> activity.runActivity(this@HostProject)
          }
        }
      }
      finally {
        dumbMode.exitDumbMode()
      }
    }
  }

  override fun toString(): String = "Project($basePath)"
}
