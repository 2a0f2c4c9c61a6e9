// Part of the host stand-in's launcher: the action, notification-group, progress and tool-window managers.
package com.intellij.launcher

import com.intellij.notification.NotificationDisplayType
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationGroupManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.ContentManager
import java.util.ResourceBundle
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JComponent

/** Text of a plugin.xml entry: its text attribute, or its key in the given or the plugin's resource bundle. */
internal fun entryText(plugin: PluginXml, entry: XmlEntry, attribute: String, key: String?): String? {
  entry[attribute]?.let { return it }
  val bundleName = entry["bundle"] ?: plugin.resourceBundle ?: return null
  val bundle = ResourceBundle.getBundle(bundleName, java.util.Locale.ROOT, HostApplication::class.java.classLoader)
  return key?.takeIf { bundle.containsKey(it) }?.let { bundle.getString(it) }
}

/** The actions and groups that plugin.xml registers, created when the manager starts. */
class HostActionManager(private val app: HostApplication) : ActionManager() {
  private val actions = LinkedHashMap<String, AnAction>()

  init {
    val groups = mutableListOf<Pair<String, String>>()
    fun register(entry: XmlEntry, parent: DefaultActionGroup?) {
      when (entry.tag) {
        "action", "group" -> {
          val id = entry["id"] ?: entry["class"]!!
          val action = entry["class"]?.let { app.instantiate(Class.forName(it, true, javaClass.classLoader)) as AnAction }
                       ?: DefaultActionGroup()
          val kind = if (entry.tag == "action") "action" else "group"
          if (action.templatePresentation.text == null) action.templatePresentation.text = entryText(app.plugin, entry, "text", "$kind.$id.text") ?: id
          entryText(app.plugin, entry, "description", "$kind.$id.description")?.let { action.templatePresentation.description = it }
          if (entry.tag == "group") (action as? com.intellij.openapi.actionSystem.ActionGroup)?.isPopup = entry["popup"] == "true"
          actions[id] = action
          parent?.add(action)
          entry.children.forEach { child ->
            if (child.tag == "add-to-group") groups.add(child["group-id"]!! to id) else register(child, action as? DefaultActionGroup)
          }
        }
        "reference" -> groups.add((parent?.let { getId(it) } ?: return) to (entry["ref"] ?: entry["id"]!!))
        "separator" -> parent?.add(Separator.getInstance())
      }
    }
    app.plugin.actions.forEach { register(it, null) }
    for ((groupId, actionId) in groups) {
      val group = actions[groupId] as? DefaultActionGroup ?: continue
      actions[actionId]?.let { group.add(it) }
    }
  }

  override fun getAction(actionId: String): AnAction? = actions[actionId]
  override fun getId(action: AnAction): String? = actions.entries.firstOrNull { it.value === action }?.key
  override fun registerAction(actionId: String, action: AnAction) {
    // A second action under an id already in use silently replaces the first one here, whereas the
    // platform's ActionManager reports the duplicate id as an error.
    actions[actionId] = action
  }

  override fun unregisterAction(actionId: String) {
    actions.remove(actionId)
  }

  override fun getActionIdList(prefix: String): List<String> = actions.keys.filter { it.startsWith(prefix) }
}

class HostNotificationGroupManager(plugin: PluginXml) : NotificationGroupManager() {
  private val groups: Map<String, NotificationGroup> = plugin.extensions("com.intellij.notificationGroup").associate {
    val type = it["displayType"]?.let { t -> NotificationDisplayType.valueOf(t) } ?: NotificationDisplayType.BALLOON
    it["id"]!! to NotificationGroup(it["id"]!!, type, it["isLogByDefault"] != "false")
  }

  override fun getNotificationGroup(groupId: String): NotificationGroup =
    groups[groupId] ?: error("Notification group $groupId is not registered in plugin.xml")

  override fun isGroupRegistered(groupId: String): Boolean = groupId in groups
}

class HostProgressManager : ProgressManager() {
  private val current = ThreadLocal<ProgressIndicator?>()

  override val progressIndicator: ProgressIndicator? get() = current.get()

  override fun runProcess(process: Runnable, indicator: ProgressIndicator?) {
    val previous = current.get()
    current.set(indicator)
    try {
      indicator?.start()
      process.run()
    }
    finally {
      indicator?.stop()
      current.set(previous)
    }
  }
}

/** Tool windows are those that plugin.xml declares; the factory fills one when it is first shown. */
class HostToolWindowManager(private val project: HostProject) : ToolWindowManager() {
  private val windows = ConcurrentHashMap<String, HostToolWindow>()
  private val entries = project.plugin.extensions("com.intellij.toolWindow").associateBy { it["id"]!! }

  override val toolWindowIds: Array<String> get() = entries.keys.toTypedArray()

  override fun registerToolWindow(task: com.intellij.openapi.wm.RegisterToolWindowTask): ToolWindow =
    windows.computeIfAbsent(task.id) {
      val factory = task.factory ?: object : ToolWindowFactory {
        override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {}
      }
      // The task's icon, anchor and canCloseContent are not used here, and the window always lets
      // its contents be closed, whereas the platform takes these settings from the task.
      HostToolWindow(task.id, project, factory).also { window ->
        task.stripeTitle?.let { window.stripeTitle = it.get() }
        factory.init(window)
      }
    }

  override fun getToolWindow(id: String?): ToolWindow? {
    id?.let { windows[it] }?.let { return it }
    val entry = entries[id ?: return null] ?: return null
    // Here a declared window is built only on its first lookup, its factory is never asked
    // shouldBeAvailable or isApplicable, and the entry's icon and anchor are ignored. The platform
    // registers each declared window when the project opens and asks the factory before showing
    // it.
    return windows.computeIfAbsent(id) {
      val factory = project.instantiate(Class.forName(entry["factoryClass"], true, javaClass.classLoader)) as ToolWindowFactory
      HostToolWindow(id, project, factory, entry["canCloseContents"] == "true").also { factory.init(it) }
    }
  }
}

class HostToolWindow(override val id: String, override val project: Project, private val factory: ToolWindowFactory,
                     canCloseContents: Boolean = true) : com.intellij.openapi.wm.ex.ToolWindowEx {
  var icon: javax.swing.Icon? = null
    private set
  var gearActions: com.intellij.openapi.actionSystem.ActionGroup? = null
    private set

  override fun setIcon(icon: javax.swing.Icon) {
    this.icon = icon
  }

  override fun setAdditionalGearActions(group: com.intellij.openapi.actionSystem.ActionGroup?) {
    gearActions = group
  }

  override val contentManager: ContentManager = ContentManager(canCloseContents)
  override val component: JComponent get() = contentManager.component
  override var title: String? = id
  override var stripeTitle: String = id
  override var isVisible: Boolean = false
    private set
  override var isAvailable: Boolean = true
  private var filled = false

  override fun show(runnable: Runnable?) {
    if (!filled) {
      filled = true
      factory.createToolWindowContent(project, this)
    }
    isVisible = true
    runnable?.run()
  }

  override fun hide(runnable: Runnable?) {
    isVisible = false
    runnable?.run()
  }

  override fun activate(runnable: Runnable?) = show(runnable)
}
