// Stand-in for the host platform's notifications: they are published on the application bus.
package com.intellij.notification

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.util.messages.Topic
import javax.swing.Icon

enum class NotificationType { INFORMATION, WARNING, ERROR, IDE_UPDATE }

enum class NotificationDisplayType { NONE, BALLOON, STICKY_BALLOON, TOOL_WINDOW }

open class Notification(
  val groupId: String,
  var title: String,
  var content: String,
  val type: NotificationType,
) {
  constructor(groupId: String, content: String, type: NotificationType) : this(groupId, "", content, type)

  private val myActions = mutableListOf<AnAction>()
  val actions: List<AnAction> get() = myActions
  var subtitle: String? = null
  var icon: Icon? = null
  var isImportant: Boolean = false
  var displayId: String? = null
  var project: Project? = null
    private set
  var isExpired: Boolean = false
    private set
  private val whenExpired = mutableListOf<Runnable>()

  fun addAction(action: AnAction): Notification = apply { myActions.add(action) }
  fun addActions(actions: Collection<AnAction>): Notification = apply { myActions.addAll(actions) }
  fun setTitle(title: String?, subtitle: String?): Notification = apply { this.title = title.orEmpty(); this.subtitle = subtitle }
  fun setImportant(important: Boolean): Notification = apply { isImportant = important }
  fun setDisplayId(id: String): Notification = apply { displayId = id }
  fun setIcon(icon: Icon?): Notification = apply { this.icon = icon }
  fun whenExpired(runnable: Runnable): Notification = apply { whenExpired.add(runnable) }

  fun expire() {
    if (isExpired) return
    isExpired = true
    whenExpired.forEach { it.run() }
    ApplicationManager.getApplication().messageBus.syncPublisher(Notifications.TOPIC).notificationExpired(this)
  }

  /** Balloons are not drawn here; the notification stays listed. */
  fun hideBalloon() = Unit

  fun notify(project: Project?) {
    this.project = project
    Notifications.Bus.notify(this, project)
  }

  companion object {
    @JvmField
    val KEY: DataKey<Notification> = DataKey.create("Notification")
  }
}

interface Notifications {
  fun notify(notification: Notification)
  fun notificationExpired(notification: Notification) = Unit

  object Bus {
    @JvmStatic
    @JvmOverloads
    fun notify(notification: Notification, project: Project? = null) {
      // The project argument is not used here, and the notification is published at once on the
      // application bus on the calling thread; the platform publishes on the project's bus when a
      // live project is given, and posts to the UI thread first when called from another thread.
      ApplicationManager.getApplication().messageBus.syncPublisher(TOPIC).notify(notification)
    }
  }

  companion object {
    @JvmField
    val TOPIC: Topic<Notifications> = Topic("Notifications", Notifications::class.java)
  }
}

class NotificationGroup(val displayId: String, val displayType: NotificationDisplayType, val isLogByDefault: Boolean = true) {
  fun createNotification(content: String, type: NotificationType): Notification = Notification(displayId, content, type)

  fun createNotification(content: String, type: com.intellij.openapi.ui.MessageType): Notification =
    Notification(displayId, content, if (type == com.intellij.openapi.ui.MessageType.ERROR) NotificationType.ERROR else if (type == com.intellij.openapi.ui.MessageType.WARNING) NotificationType.WARNING else NotificationType.INFORMATION)

  fun createNotification(title: String, content: String, type: NotificationType = NotificationType.INFORMATION): Notification =
    Notification(displayId, title, content, type)
}

/** Groups are those that plugin.xml declares with notificationGroup. */
abstract class NotificationGroupManager {
  abstract fun getNotificationGroup(groupId: String): NotificationGroup
  abstract fun isGroupRegistered(groupId: String): Boolean

  companion object {
    @JvmStatic
    fun getInstance(): NotificationGroupManager = com.intellij.openapi.components.service()
  }
}

abstract class NotificationAction(text: String?) : DumbAwareAction(text) {
  final override fun actionPerformed(e: AnActionEvent) {
    actionPerformed(e, e.getData(Notification.KEY) ?: error("No notification in the data context"))
  }

  abstract fun actionPerformed(e: AnActionEvent, notification: Notification)

  companion object {
    @JvmStatic
    fun create(text: String, action: (AnActionEvent, Notification) -> Unit): NotificationAction = object : NotificationAction(text) {
      override fun actionPerformed(e: AnActionEvent, notification: Notification) = action(e, notification)
    }

    @JvmStatic
    fun createExpiring(text: String, action: (AnActionEvent, Notification) -> Unit): NotificationAction = create(text) { e, n ->
      n.expire()
      action(e, n)
    }
  }
}
