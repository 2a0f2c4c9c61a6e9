package com.intellij.profiler.statistics

import com.intellij.ide.TreeExpander
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.AnActionResult
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.ex.AnActionListener
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector.SnapshotActionFusDescriptor
import com.intellij.profiler.ui.ProfilerTabComponentNameWithId
import com.intellij.profiler.ui.ProfilerTabsManager
import com.intellij.ui.SpeedSearchBase
import com.intellij.util.ui.tree.TreeUtil
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener
import javax.swing.JTree
import javax.swing.event.TreeExpansionEvent
import javax.swing.event.TreeExpansionListener

/** A popup group whose opening is logged as [descriptor]. */
open class FusAwareActionGroup(private val descriptor: SnapshotActionFusDescriptor) : DefaultActionGroup() {
  override fun getChildren(e: AnActionEvent?): Array<AnAction> {
    // Logged every time children are asked for with an event; a call without an event logs
    // nothing.
    e?.let { ProfilerUsageTriggerCollector.logSnapshotInteraction(descriptor, it) }
    return super.getChildren(e)
  }
}

/** Logs the common actions (copy, expand, collapse) run in the views of [component]. */
class FusAwareCommonProfilerActionsListener(private val component: ProfilerTabsManager) : AnActionListener {
  override fun afterActionPerformed(action: AnAction, event: AnActionEvent, result: AnActionResult) {
    // Identity check: only actions whose event carries this very manager are logged.
    if (event.getData(ProfilerTabsManager.KEY) !== component) return
    // Matched by presentation text; every action other than "Copy" returns without logging.
    val descriptor = when (action.templatePresentation.text) {
      "Copy" -> SnapshotActionFusDescriptor.PROFILER_COPY_FRAME
      else -> return
    }
    ProfilerUsageTriggerCollector.logSnapshotInteraction(descriptor, event)
  }
}

/** Logs that the user searched a view by typing. */
open class FusAwareSpeedSearchListener(private val project: Project, private val componentId: ProfilerTabComponentNameWithId) : PropertyChangeListener {
  /**
   * Subclasses override this to log searches under another event.
   */
  protected open val descriptor: SnapshotActionFusDescriptor get() = SnapshotActionFusDescriptor.PROFILER_SPEED_SEARCH

  override fun propertyChange(evt: PropertyChangeEvent) {
    // A change to a null prefix, which ends the search, is not logged.
    if (evt.propertyName == SpeedSearchBase.ENTERED_PREFIX_PROPERTY_NAME && evt.newValue != null) {
      ProfilerUsageTriggerCollector.logSnapshotInteraction(project, descriptor, componentId)
    }
  }
}

/** Logs that the user searched a thread list by typing. */
class FusAwareThreadListSpeedSearchListener(project: Project, componentId: ProfilerTabComponentNameWithId)
  : FusAwareSpeedSearchListener(project, componentId) {
  override val descriptor: SnapshotActionFusDescriptor get() = SnapshotActionFusDescriptor.THREAD_LIST_SPEED_SEARCH
}

/** Logs the rows the user opens and closes; expansions the views make themselves are not logged. */
class FusAwareTreeExpansionListener(private val project: Project, private val componentId: ProfilerTabComponentNameWithId) : TreeExpansionListener {
  override fun treeExpanded(event: TreeExpansionEvent) {
    if (!isSuppressed(event)) ProfilerUsageTriggerCollector.logSnapshotInteraction(project, SnapshotActionFusDescriptor.PROFILER_TREE_EXPAND, componentId)
  }

  override fun treeCollapsed(event: TreeExpansionEvent) {
    if (!isSuppressed(event)) ProfilerUsageTriggerCollector.logSnapshotInteraction(project, SnapshotActionFusDescriptor.PROFILER_TREE_COLLAPSE, componentId)
  }

  /**
   * Suppressed only when the source is a JTree with the property set to true.
   */
  private fun isSuppressed(event: TreeExpansionEvent) = (event.source as? JTree)?.getClientProperty(SUPPRESSED) == true

  companion object {
    private const val SUPPRESSED = "profiler.tree.expansion.suppressed"

    /** Runs [action] on [tree] without logging the expansions it makes. */
    fun underSuppressedExpansion(tree: JTree, action: () -> Unit) {
      // Cleared in finally, so an exception in [action] does not leave logging off. Calls do not
      // nest: an inner call clears the property when it ends, while the outer one is still
      // running.
      tree.putClientProperty(SUPPRESSED, true)
      try {
        action()
      }
      finally {
        tree.putClientProperty(SUPPRESSED, null)
      }
    }
  }
}

/** Expands and collapses a tree, logging it. */
class FusAwareTreeExpander(private val tree: JTree) : TreeExpander {
  override fun expandAll() = TreeUtil.expandAll(tree)
  override fun canExpand(): Boolean = tree.rowCount > 0
  override fun collapseAll() {
    // Collapses bottom-up and leaves row 0. Going top-down would shift the row indices still to be
    // visited.
    for (row in tree.rowCount - 1 downTo 1) tree.collapseRow(row)
  }

  /**
   * Row 0 is never collapsed, so a single row leaves nothing to collapse.
   */
  override fun canCollapse(): Boolean = tree.rowCount > 1
}

/** Where an opened snapshot came from. */
enum class SnapshotImportOrigin { FILE_CHOOSER, RECENT, DRAG_AND_DROP, OTHER }

/** Import sources that are no action place and may still be recorded: the origins' own names. */
internal val allowedNonActionPlaceNames: Set<String> = SnapshotImportOrigin.entries.mapTo(HashSet()) { it.name }

/** Where a memory snapshot was asked for. */
enum class CaptureMemorySnapshotOrigin { TOOL_WINDOW, RUN_WIDGET, OTHER }

/** How an opened snapshot came, and from which place. */
class SnapshotImportEventData(val origin: SnapshotImportOrigin, val source: Source) {
  class Source(val name: String)
}

/** Whether a failed profiling session left a dump. */
enum class StatisticsProfilerErrorDumpState { NO_DUMP, EMPTY_DUMP, BROKEN_DUMP }

/** What may have made a profiling session fail. */
enum class StatisticsProfilerErrorReason(val shortName: String) {
  PERMISSIONS("permissions"), KERNEL_VARIABLES("kernel_variables"), PROCESS_EXITED("process_exited"), UNKNOWN("unknown")
}

/** How the profiler ran. */
enum class StatisticsProfilerRunningMode { ATTACH, RUN, RUN_TO_CURSOR }

/** The event, tab and timeline-group ids a plug-in lets the usage log record. */
interface ProfilerStatisticsAllowedList {
  val eventIds: Set<String>
  val tabIds: Set<String>
  val timelineGroups: Set<String>

  companion object {
    val EP_NAME: ExtensionPointName<ProfilerStatisticsAllowedList> = ExtensionPointName("com.intellij.profiler.statisticsAllowedList")

    // Extensions are read from the extension point on every call and passed to [action] as a lazy
    // sequence.
    fun <T> withApplicableExtensions(action: (Sequence<ProfilerStatisticsAllowedList>) -> T): T = action(EP_NAME.extensionList.asSequence())
  }
}
