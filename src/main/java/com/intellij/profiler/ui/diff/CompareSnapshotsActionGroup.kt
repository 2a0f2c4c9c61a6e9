/*
 * Offers, from a call tree view, a popup listing the other profiler tabs it can be compared with,
 * and opens the comparison result as a new dump tab. getChildren finds the current view's tab
 * among all tool window tabs, then turns each other eligible tab into a CompareWithSnapshotAction
 * that holds this group. compareWith then runs the comparison with the chosen tab as baseline and
 * the current component as the new side.
 */
package com.intellij.profiler.ui.diff

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.profiler.AbstractProfilerToolWindowPanel
import com.intellij.profiler.ProfilerDumpPanel
import com.intellij.profiler.ProfilerProcessPanel
import com.intellij.profiler.ProfilerToolWindowManager
import com.intellij.profiler.diff.ProfilerCallStackElementsCombiner
import com.intellij.profiler.diff.ProfilerSnapshotComparator
import com.intellij.profiler.profilerMessage
import com.intellij.profiler.statistics.FusAwareActionGroup
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector
import com.intellij.profiler.ui.MainCallTreeDataComponent
import com.intellij.ui.AppUIUtil
import com.intellij.ui.content.Content
import javax.swing.JComponent

class CompareSnapshotsActionGroup(private val project: Project,
                                  private val currentComponent: MainCallTreeDataComponent) :
  FusAwareActionGroup(ProfilerUsageTriggerCollector.SnapshotActionFusDescriptor.PROFILER_COMPARE_WITH_BASELINE), DumbAware {
  init {
    templatePresentation.text = profilerMessage("ui.diff.compare.action.text")
    templatePresentation.icon = AllIcons.Actions.Diff
    // Shown as a submenu, so the actions from getChildren appear as nested entries.
    isPopup = true
  }

  override fun getChildren(e: AnActionEvent?): Array<AnAction> {
    val allTabs = ProfilerToolWindowManager.getInstance(project).getAllTabs()
    // Matches by identity; if no tab holds this exact component, building the menu fails with
    // IllegalArgumentException instead of returning an empty list.
    val currentTab = allTabs.firstOrNull { getCallTreeComponentOrNull(it.component) === currentComponent }
                     ?: throw IllegalArgumentException(
                       "Couldn't find tab related to passed component (project: $project) (component: $currentComponent)")
    val component = currentTab.component
    // Only a panel of this type can be handed on to compareWith for finding the call stack
    // combiner; any other tab component yields no entries.
    return if (component is AbstractProfilerToolWindowPanel) {
      getMatchingComponents(allTabs)
        .map { CompareWithSnapshotAction(it.first, this, currentTab, it.second, component) }
        .toTypedArray()
    } else arrayOf()
  }

  /**
   * Dump panels keep the call tree in topLevelComponent and process panels in content; any other
   * panel, or a value that is not a call tree, gives null.
   */
  private fun getCallTreeComponentOrNull(component: JComponent): MainCallTreeDataComponent? {
    return when (component) {
      is ProfilerDumpPanel -> component.topLevelComponent as? MainCallTreeDataComponent
      is ProfilerProcessPanel -> component.content as? MainCallTreeDataComponent
      else -> null
    }
  }

  /**
   * Keeps tabs whose call tree is not itself a diff and is not the current view, each paired with
   * the tab's display name, in the tool window's tab order.
   */
  private fun getMatchingComponents(allTabs: Array<Content>): List<Pair<String, MainCallTreeDataComponent?>> {
    return allTabs
      .asSequence()
      .map { Pair(it.displayName, getCallTreeComponentOrNull(it.component)) }
      .filter { it.second != null && !it.second!!.isDiff && it.second != currentComponent }
      .toList()
  }

  internal fun compareWith(baselineName: String,
                           newName: String,
                           baselineComponent: MainCallTreeDataComponent,
                           profilerPanel: AbstractProfilerToolWindowPanel) {
    // Deferred to a later UI event and skipped if the project was disposed in the meantime.
    AppUIUtil.invokeLaterIfProjectAlive(project) {
      val tabName = profilerMessage("ui.diff.tab.name", newName, baselineName)
      // The baseline data goes first and the current view's data second; the new tab gets the
      // formatted name and null for its three trailing arguments.
      ProfilerToolWindowManager.getInstance(project).addProfilerDumpTab(ProfilerDumpPanel(
        project, ProfilerSnapshotComparator(project,
                                            ProfilerCallStackElementsCombiner.find(profilerPanel))
        .compare(baselineComponent.profilerData, currentComponent.profilerData), tabName, null, null, null))
    }
  }
}
