// Part of the host stand-in's launcher: starts the application, opens projects, settings pages, tool windows and actions.
package com.intellij.launcher

import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.SimpleDataContext
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Every action is run with ActionPlaces.MAIN_MENU as its place, whatever the caller; the platform
 * passes the place the action is invoked from.
 */
object Host {
  @Volatile
  private var app: HostApplication? = null

  /** Work that actions started in the background; a scripted run waits for it before it ends. */
  val pendingWork: MutableList<kotlinx.coroutines.Job> = CopyOnWriteArrayList()

  /** Every notification shown since the start, oldest first. */
  val notifications: MutableList<Notification> = CopyOnWriteArrayList()

  val application: HostApplication
    get() = app ?: synchronized(this) {
      app ?: HostApplication(PluginXml.load(Host::class.java.classLoader)).also {
        app = it
        it.messageBus.connect().subscribe(Notifications.TOPIC, object : Notifications {
          override fun notify(notification: Notification) {
            notifications.add(notification)
          }
        })
      }
    }

  /** Starts the application if needed and opens the project of [dir]. */
  fun openProject(dir: Path = Path.of("").toAbsolutePath()): HostProject = application.openProject(dir)

  /** The settings pages that plugin.xml registers, by id, with the level each is registered at. */
  fun configurableEntries(): Map<String, XmlEntry> =
    (application.plugin.extensions("com.intellij.applicationConfigurable") +
     application.plugin.extensions("com.intellij.projectConfigurable")).associateBy { it["id"] ?: it["instance"] ?: it["provider"]!! }

  /** Creates the settings page [id]; a project-level page gets [project]. */
  fun configurable(project: Project, id: String): Configurable {
    val entry = configurableEntries()[id] ?: error("Settings page $id is not registered")
    val owner = project as HostProject
    entry["instance"]?.let { return owner.instantiate(Class.forName(it, true, javaClass.classLoader)) as Configurable }
    val provider = owner.instantiate(Class.forName(entry["provider"], true, javaClass.classLoader))
    return provider.javaClass.getMethod("createConfigurable").invoke(provider) as Configurable
  }

  /** Shows the tool window [id] of [project], which fills it on first show. */
  fun toolWindow(project: Project, id: String): ToolWindow =
    (ToolWindowManager.getInstance(project).getToolWindow(id) ?: error("Tool window $id is not registered")).also { it.show() }

  /** The project, the picked [file] and, when that file is open in an editor, the editor. */
  fun dataContext(project: Project, file: VirtualFile?, parent: DataContext? = null): DataContext =
    SimpleDataContext.builder(parent).add(CommonDataKeys.PROJECT, project).add(CommonDataKeys.VIRTUAL_FILE, file)
      .add(CommonDataKeys.VIRTUAL_FILE_ARRAY, file?.let { arrayOf(it) })
      .add(CommonDataKeys.EDITOR, file?.let { FileEditorManager.getInstance(project).getEditor(it) }).build()

  /** Updates the action [id] in [dataContext] and performs it when it is enabled; gives the event. */
  fun runAction(id: String, dataContext: DataContext): AnActionEvent {
    val action = ActionManager.getInstance().getAction(id) ?: error("Action $id is not registered")
    val event = AnActionEvent(dataContext, action.templatePresentation.clone(), ActionPlaces.MAIN_MENU)
    action.update(event)
    if (event.presentation.isEnabled) ActionUtil.performActionDumbAwareWithCallbacks(action, event)
    return event
  }
}
