/*
 * Keeps one profiler tool window per project, registering it on first use, and fills it with tabs
 * for live profiler processes and opened dumps. getToolWindow is the single entry point every tab
 * operation goes through, so the window and its selection listener exist before any content is
 * added. Each process tab gets a state listener that counts attached sessions to toggle a
 * live-indicator icon and raises balloons on errors or ready data. Balloons can carry an action
 * that opens the matching tab, but are skipped when that tab is already visible and selected.
 */
package com.intellij.profiler

import com.intellij.execution.ui.RunContentManagerImpl
import com.intellij.icons.AllIcons
import com.intellij.ide.impl.ContentManagerWatcher
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.HtmlChunk
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.wm.RegisterToolWindowTask
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.profiler.api.Attached
import com.intellij.profiler.api.DataReady
import com.intellij.profiler.api.ProfilerError
import com.intellij.profiler.api.ProfilerErrorWithContext
import com.intellij.profiler.api.ProfilerProcess
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory
import com.intellij.ui.content.ContentManagerEvent
import com.intellij.ui.content.ContentManagerListener
import com.intellij.util.ContentsUtil
import com.intellij.util.text.DateFormatUtil
import com.intellij.util.ui.UIUtil

import java.io.File
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import javax.swing.Icon
import javax.swing.JComponent

import kotlin.jvm.JvmStatic

import org.jetbrains.annotations.Nls

/**
 * Manages the profiler tool window: its tabs and notification balloons.
 */
@Service(Service.Level.PROJECT)
class ProfilerToolWindowManager(private val project: Project) {

  /**
   * Looked up on the first balloon, not when the service is built; every balloon method here posts
   * through this group.
   */
  private val toolWindowGroup by lazy { NotificationGroupManager.getInstance().getNotificationGroup("ProfilerBalloon") }

  companion object {
    const val TOOLWINDOW_ID = "Profiler"

    @JvmStatic
    fun getInstance(project: Project): ProfilerToolWindowManager = project.service()
  }

  /**
   * Number of process tabs whose process is currently Attached; the icon switches to the live
   * indicator on the change from 0 to 1 and back on the change from 1 to 0.
   */
  private var myActiveSessionsCounter = AtomicInteger(0)
  /**
   * Guards the selection listener so it is attached once per service instance, even if
   * getToolWindow runs many times or from several threads.
   */
  private val myListenerAdded = AtomicBoolean(false)
  private val myListener: ContentManagerListener = object : ContentManagerListener {
    override fun selectionChanged(event: ContentManagerEvent) {
      PerformanceHintsManager.getInstance(project).onProfilerDumpSelectionChange(
        event.content.component, event.operation
      )
    }
  }

  private fun getBaseIcon(): Icon = AllIcons.Toolwindows.ToolWindowProfiler

  /**
   * Registers the window only when no window with this id exists, so initToolWindow and the
   * watcher run only for a window registered here.
   */
  private fun getToolWindow(): ToolWindow {
    val toolWindowManager = ToolWindowManager.getInstance(project)
    var toolWindow = toolWindowManager.getToolWindow(TOOLWINDOW_ID)
    if (toolWindow == null) {
      toolWindow = toolWindowManager.registerToolWindow(
        RegisterToolWindowTask(
          id = TOOLWINDOW_ID,
          anchor = ToolWindowAnchor.BOTTOM,
          stripeTitle = profilerMessagePointer("profiler.configurable.name")
        )
      )
      initToolWindow(toolWindow)

      ContentManagerWatcher.watchContentManager(toolWindow, toolWindow.contentManager)
    }
    // Runs on every call, outside the registration branch, so the listener is also added to a
    // window that was registered elsewhere.
    if (myListenerAdded.compareAndSet(false, true)) {
      toolWindow.contentManager.addContentManagerListener(myListener)
    }
    return toolWindow
  }

  fun initToolWindow(toolWindow: ToolWindow) {
    toolWindow.setIcon(getBaseIcon())
    // Keeps the window on screen after its last tab closes instead of hiding it.
    toolWindow.setToHideOnEmptyContent(false)

    // Gear actions need the extended interface; a plain ToolWindow gets only the icon and hide
    // setting.
    if (toolWindow is ToolWindowEx) {
      val group = DefaultActionGroup(profilerMessage("ui.tabs.format.name"), true)
      // One toggle per TabNameFormat value, each bound to this content manager.
      group.addAll(CommonProfilerUiOptions.TabNameFormat.values().map { value ->
        TabNameFormatToggleAction(value, toolWindow.contentManager)
      })
      toolWindow.setAdditionalGearActions(group)
    }
  }

  fun addProfilerDumpTab(panel: ProfilerDumpPanel, activate: Boolean = true) {
    addTab(panel, activate)
  }

  /**
   * Shortcut that keeps the window inactive unless asked, wrapping the flag in activation
   * properties.
   */
  fun addProfilerProcessTab(profilerProcess: ProfilerProcess<*>, activateToolWindow: Boolean = false) =
    addProfilerProcessTab(profilerProcess, ToolWindowActivationProperties(activateToolWindow))

  fun addProfilerProcessTab(profilerProcess: ProfilerProcess<*>,
                            properties: ToolWindowActivationProperties) {
    // Registered before startNotify, so state changes raised by startNotify reach this listener.
    profilerProcess.addStateChangedListener { oldState, newState ->
      if (oldState == Attached && myActiveSessionsCounter.decrementAndGet() == 0) {
        updateToolWindowIcon(false)
      }
      // A when takes the first matching branch, so a ProfilerErrorWithContext state gets a title,
      // its HTML reason and its own actions rather than the plain error text.
      when (newState) {
        is ProfilerErrorWithContext -> showOpenProfilerTabBalloon(profilerMessage("profiler.state.error"),
                                                                  newState.reasonHtml,
                                                                  NotificationType.ERROR,
                                                                  profilerProcess,
                                                                  *newState.actions)
        is ProfilerError -> {
          // The reason is XML-escaped because notification content is rendered as HTML.
          showOpenProfilerTabBalloon(null, profilerMessage("profiler.state.error.0", StringUtil.escapeXmlEntities(newState.reason)) + "<br>",
                                     NotificationType.ERROR, profilerProcess)
        }
        is DataReady -> {
          if (properties.showProfilerDataReadyBalloon()) {
            showOpenProfilerTabBalloon(null, profilerMessage("run.profiler.data.ready"), NotificationType.INFORMATION, profilerProcess)
          }
        }
      }
    }
    // Name and description are built on the calling thread; only panel creation and tab insertion
    // are moved onto the UI thread.
    val tabName = tabName(profilerProcess)
    val tabDescription = tabDescription(profilerProcess)
    UIUtil.invokeLaterIfNeeded {
      val panel = ProfilerProcessPanel(profilerProcess, tabName)
      panel.content.description = tabDescription
      addTab(panel, properties.activateToolWindow)
      // The state is read when the tab is added, so a process that already left Attached is not
      // counted.
      if (profilerProcess.state == Attached && myActiveSessionsCounter.getAndIncrement() == 0) {
        updateToolWindowIcon(true)
      }
      if (properties.showProfilerAttachedBalloon) {
        showOpenProfilerTabBalloon(null, profilerMessage("run.profiler.attached"), NotificationType.INFORMATION, profilerProcess)
      }
    }
    profilerProcess.startNotify()
  }

  private fun updateToolWindowIcon(hasRunningSessions: Boolean) {
    val newIcon = if (hasRunningSessions) RunContentManagerImpl.getLiveIndicator(getBaseIcon()) else getBaseIcon()
    // Computed off the UI thread, but the window lookup and icon change run on it.
    UIUtil.invokeLaterIfNeeded { getToolWindow().setIcon(newIcon) }
  }

  /**
   * For example, a target with short name "app" yields "app " followed by the formatted attach
   * time.
   */
  @NlsSafe
  private fun tabName(profilerProcess: ProfilerProcess<*>) =
    "${profilerProcess.targetProcess.shortName} ${DateFormatUtil.formatDateTime(profilerProcess.attachedTimestamp)}"

  @Nls
  private fun tabDescription(profilerProcess: ProfilerProcess<*>): String {
    val profilerConfigurationName = profilerProcess.profilerConfiguration.displayName
    val target = profilerProcess.targetProcess.fullName
    // With no configuration name the description is just the target's full name; otherwise the
    // message combines target and configuration.
    val oldTabNameFormat =
      if (profilerConfigurationName.isNullOrEmpty()) target
      else profilerMessage("profiler.with.configuration.tab.title", target, profilerConfigurationName)
    // The nowrap div keeps the description on one line in the tab tooltip.
    return HtmlBuilder().append(HtmlChunk.div("white-space: nowrap").addText(oldTabNameFormat)).wrapWithHtmlBody().toString()
  }

  fun addTab(panel: AbstractProfilerToolWindowPanel, activate: Boolean = true) {
    // Collected before the new content is added, so the set holds only the names of profiler
    // panels already present, not the new one.
    val existingNames = getAllTabs().filter { it.component is AbstractProfilerToolWindowPanel }.map { it.displayName }.toHashSet()
    getToolWindow().let { toolWindow ->
      val contentManager = toolWindow.contentManager
      ContentsUtil.addContent(contentManager, panel.content, true)
      // Called after the content is in the manager, so the panel runs its add hook while already
      // attached.
      panel.onPanelAdd()
      if (activate)
        toolWindow.activate(null)
    }
    // The display name is set after insertion, from the stored format setting, the panel's name
    // and time, and the earlier name set.
    panel.content.displayName = formatTabName(CommonProfilerUISettings.instance.state.tabNameFormat, panel.tabName, panel.time, existingNames)
  }

  /**
   * Adds a tab without panel hooks, activation or name formatting, using the given title as is.
   */
  fun addTab(component: JComponent, @NlsContexts.TabTitle tabName: String): Content {
    val cm = getToolWindow().contentManager
    val content = ContentFactory.getInstance().createContent(component, tabName, true)
    ContentsUtil.addContent(cm, content, true)
    return content
  }

  /**
   * Calling this, or currentTab, registers the window if it does not exist yet.
   */
  fun getAllTabs(): Array<Content> = getToolWindow().contentManager.contents

  val currentTab: Content?
    get() = getToolWindow().contentManager.selectedContent

  fun showWarningBalloon(@NlsContexts.NotificationContent message: String) {
    toolWindowGroup.createNotification(message, MessageType.WARNING).notify(project)
  }

  fun showInfoBalloon(@NlsContexts.NotificationContent message: String) {
    toolWindowGroup.createNotification(message, MessageType.INFO).notify(project)
  }

  fun showErrorBalloon(@NlsContexts.NotificationContent message: String) {
    toolWindowGroup.createNotification(message, MessageType.ERROR).notify(project)
  }

  /**
   * beforeNotify runs before notify so actions or settings it adds appear on the shown balloon.
   */
  fun showBalloon(@NlsContexts.NotificationContent message: String, type: MessageType, beforeNotify: (Notification) -> Unit = {}) {
    val notification = toolWindowGroup.createNotification(message, type)
    beforeNotify(notification)
    notification.notify(project)
  }

  fun showBalloon(@NlsContexts.NotificationTitle title: String, @NlsContexts.NotificationContent message: String, type: NotificationType, beforeNotify: (Notification) -> Unit = {}) {
    val notification = toolWindowGroup.createNotification(title, message, type)
    beforeNotify(notification)
    notification.notify(project)
  }

  /**
   * Set 'title' to null to avoid notification title to be shown.
   */
  private fun showOpenProfilerTabBalloon(@NlsContexts.NotificationTitle title: String?, @NlsContexts.NotificationContent content: String,
                                         type: NotificationType, profilerProcess: ProfilerProcess<*>,
                                         vararg additionalActions: NotificationAction) {
    // Unlike other methods this does not register the window; with no window there is no balloon
    // at all.
    val tw = ToolWindowManager.getInstance(project).getToolWindow(TOOLWINDOW_ID) ?: return
    // No balloon when the user already sees this process's tab.
    if (twIsVisibleAndThisProcessTabSelected(tw, profilerProcess)) return

    val openAction = ShowProfilerNotificationAction(project, profilerProcess)
    val notification = if (title != null) toolWindowGroup.createNotification(title, content, type) else
      toolWindowGroup.createNotification(content, type)
    // The open action is added first, so any extra actions follow it in the given order.
    notification.addAction(openAction)
    additionalActions.forEach { notification.addAction(it) }
    notification.notify(project)
  }

  private fun twIsVisibleAndThisProcessTabSelected(tw: ToolWindow, profilerProcess: ProfilerProcess<*>): Boolean {
    if (tw.isVisible) {
      // A visible window without this process's tab counts as not showing it.
      val content = tw.findToolWindowContent(profilerProcess) ?: return false
      if (tw.contentManager.selectedContent == content) return true
    }
    return false
  }

  fun findToolWindowContent(tw: ToolWindow, profilerProcess: ProfilerProcess<*>): Content? {
    return tw.findToolWindowContent(profilerProcess)
  }

  fun findToolWindowContent(file: File): Content? {
    val tw = getToolWindow()
    for (content in tw.contentManager.contents) {
      val comp = content.component
      // Only dump panels with a snapshot file are compared; other tabs are skipped.
      if (comp !is ProfilerDumpPanel) continue
      val f = comp.snapshotFile ?: continue
      // The exists check comes first because Files.isSameFile reads the file system and can throw
      // for a missing path.
      if (f.exists() && Files.isSameFile(f.toPath(), file.toPath())) return content
    }
    return null
  }

  fun openExistingTab(content: Content) {
    val tw = getToolWindow()
    // The window is shown before the content is selected, so the chosen tab is what appears.
    tw.show()
    tw.contentManager.setSelectedContent(content)
  }
}
