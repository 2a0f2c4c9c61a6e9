package com.intellij.profiler

import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.profiler.api.ProfilerData
import com.intellij.profiler.api.ProfilerProcess
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.function.Supplier

/** The stored options of the profiler views. */
open class CommonProfilerUiOptions : BaseState() {
  /** How tabs of the profiler tool window are named. */
  enum class TabNameFormat {
    /** The name alone; a name already in use gets a number. */
    NAME,
    /** The name and the time the data was made. */
    NAME_AND_TIME
  }

  /**
   * Defaults to NAME.
   */
  var tabNameFormat by enum(TabNameFormat.NAME)
  val callTreeState: CallTreeState = CallTreeState()
  val flameGraphState: FlameGraphState = FlameGraphState()
  val threadListOptions: ThreadListOptions = ThreadListOptions()
  val snapshotOptions: SnapshotOptions = SnapshotOptions()
  val timelineState: TimelineState = TimelineState()
}

/** How call trees show: what is shown, and whether picking a row opens its source. */
class CallTreeState : BaseState() {
  var navigateToSelected by property(false)
  var showCalleesList by property(false)
  var showPercentsOfRoot by property(true)
  var hideLessOnePercents by property(false)
}

/** How flame graphs show: root at the top (icicle), names kept in view, the filter slider. */
class FlameGraphState : BaseState() {
  var icicleGraph by property(false)
  var stickyText by property(true)
  var filterSlider by property(false)
}

/** Whether thread lists show, and how they sort. */
class ThreadListOptions : BaseState() {
  var show by property(true)
  var sortByName by property(false)
  var keepSimilarThreadsClose by property(false)
  val sortMetrics: MutableMap<String, Boolean> by map()
}

/** Where snapshots are saved; none means the default folder. */
class TimelineState : BaseState() {
  var dragToChangeZoom by property(false)
}

class SnapshotOptions : BaseState() {
  var folder by string()
}

@Service(Service.Level.APP)
@State(name = "CommonProfilerUISettings", storages = [Storage("profiler.xml")])
class CommonProfilerUISettings : SimplePersistentStateComponent<CommonProfilerUiOptions>(CommonProfilerUiOptions()) {
  companion object {
    @get:JvmName("instanceValue")
    val instance: CommonProfilerUISettings get() = service()

    @JvmStatic
    fun getInstance(): CommonProfilerUISettings = service()
  }
}

/** The name of a new tab: unique among [existingNames]; with [time] when [format] asks for it and the time is known. */
fun formatTabName(format: CommonProfilerUiOptions.TabNameFormat, tabName: String, time: Long, existingNames: Set<String?>): String {
  val name = when {
    // A negative time means the time is unknown, so the name is used alone.
    format == CommonProfilerUiOptions.TabNameFormat.NAME_AND_TIME && time >= 0 ->
      "$tabName ${SimpleDateFormat("HH:mm:ss").format(Date(time))}"
    else -> tabName
  }
  if (name !in existingNames) return name
  // Numbers start at 2: with "Dump" and "Dump (2)" taken, the new name is "Dump (3)".
  return generateSequence(2) { it + 1 }.map { "$name ($it)" }.first { it !in existingNames }
}

/** Picks the tab name format; tabs already open are renamed at once. */
internal class TabNameFormatToggleAction(private val format: CommonProfilerUiOptions.TabNameFormat,
                                         private val contentManager: ContentManager)
  : ToggleAction(profilerMessage("ui.tabs.format.option.${format.name.lowercase()}")) {
  override fun isSelected(e: AnActionEvent): Boolean = CommonProfilerUISettings.instance.state.tabNameFormat == format

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    // Unselecting is ignored, so a format stays chosen until another one is picked.
    if (!state) return
    CommonProfilerUISettings.instance.state.tabNameFormat = format
    // Names are collected in tab order, so the first tab keeps the plain name and later duplicates
    // get numbers.
    val names = HashSet<String?>()
    for (content in contentManager.contents) {
      // Tabs that are not profiler panels keep their names and do not count toward uniqueness.
      val panel = content.component as? AbstractProfilerToolWindowPanel ?: continue
      content.displayName = formatTabName(format, panel.tabName, panel.time, names)
      names.add(content.displayName)
    }
  }
}

/** Which balloons a new session's tab shows, and whether the tool window comes up. */
class ToolWindowActivationProperties(
  val activateToolWindow: Boolean,
  val showProfilerAttachedBalloon: Boolean = false,
  private val showDataReadyBalloon: Boolean = true
) {
  fun showProfilerDataReadyBalloon(): Boolean = showDataReadyBalloon
}

/** Opens the tab of [profilerProcess] from its balloon. */
internal class ShowProfilerNotificationAction(private val project: Project, private val profilerProcess: ProfilerProcess<*>)
  : NotificationAction(profilerMessage("profiler.open.tab")) {
  override fun actionPerformed(e: AnActionEvent, notification: Notification) {
    val manager = ProfilerToolWindowManager.getInstance(project)
    // Tabs are matched by process identity, so only this session's tab opens; if it was closed,
    // nothing opens.
    manager.getAllTabs().firstOrNull { (it.component as? ProfilerProcessPanel)?.profilerProcess === profilerProcess }
      ?.let { manager.openExistingTab(it) }
    // The balloon expires even when no tab was found.
    notification.expire()
  }
}

/**
 * Matches by process identity; the result is null when the session has no open tab.
 */
internal fun ToolWindow.findToolWindowContent(profilerProcess: ProfilerProcess<*>): Content? =
  contentManager.contents.firstOrNull { (it.component as? ProfilerProcessPanel)?.profilerProcess === profilerProcess }

/**
 * The message is looked up each time the supplier is read, not when the supplier is made.
 */
fun profilerMessagePointer(key: String): Supplier<String> = Supplier { profilerMessage(key) }

/** Fills the profiler tool window: its tabs come from the sessions and dumps opened later. */
class ProfilerToolWindowFactory : ToolWindowFactory {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    ProfilerToolWindowManager.getInstance(project).initToolWindow(toolWindow)
  }
}

/** Gets told of dumps opened, selected and closed, to show hints in the editor. */
interface PerformanceHintsManagerListener {
  fun isAvailable(): Boolean = true
  fun onProfilerDumpOpen(data: ProfilerData, project: Project, dumpKey: Any)
  fun onProfilerDumpClosed(project: Project, dumpKey: Any)
  /**
   * Opening and closing must be handled; selection and event changes are optional.
   */
  fun onProfilerDumpSelectionChange(project: Project, dumpKey: Any, show: Boolean) {}
  fun onEventSelectionChange(project: Project, dumpKey: Any, newEventName: String) {}
}
