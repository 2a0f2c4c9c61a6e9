/*
 * Builds the vertical action toolbars for a profiler snapshot's flame graph, call tree and
 * main-methods views, plus a helper that refreshes a call tree without losing its expansion state.
 * Each builder collects actions into a DefaultActionGroup, nests a popup "view settings" group
 * that logs usage through FusAwareActionGroup, then asks ActionManager for a toolbar and binds it
 * to a target component from which the actions take their data context. The flame graph toggles
 * write to shared settings state and push each change to every open flame graph, not only the one
 * owning the toolbar.
 */
package com.intellij.profiler.ui.callusage

import com.intellij.icons.AllIcons
import com.intellij.ide.CommonActionsManager
import com.intellij.ide.util.treeView.TreeState
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonShortcuts
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.DumbAwareToggleAction
import com.intellij.profiler.commonProfilerMessage
import com.intellij.profiler.profilerMessage
import com.intellij.profiler.statistics.FusAwareActionGroup
import com.intellij.profiler.statistics.FusAwareTreeExpander
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector.SnapshotActionFusDescriptor
import com.intellij.profiler.ui.MainMethodsListComponent
import com.intellij.profiler.ui.flamegraph.CaptureImageActionGroup
import com.intellij.profiler.ui.flamegraph.ResetZoomAction
import com.intellij.profiler.ui.flamegraph.ShowSearchToolbar
import com.intellij.profiler.ui.flamegraph.ZoomInAction
import com.intellij.profiler.ui.flamegraph.ZoomOutAction
import com.intellij.profiler.ui.flamegraph.internal.ToggleFlameGraphViewAction
import com.intellij.profiler.ui.flamegraph.internal.ToggleNavigateSingleClickAction
import com.intellij.profiler.ui.flamegraph.internal.ToggleNavigateToSelectedAction
import com.intellij.profiler.ui.threadview.ToggleThreadListAction
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.components.JBTreeTable

/**
 * Thread-list and zoom actions all act on the same flameGraphPanel, so they stay in step with what
 * that panel shows.
 */
internal fun FlameGraphComponent.createActionToolbar(): ActionToolbar {
  val actions = DefaultActionGroup()
  actions.add(ToggleThreadListAction(flameGraphPanel))
  actions.add(ZoomInAction(flameGraphPanel))
  actions.add(ZoomOutAction(flameGraphPanel))
  actions.add(ResetZoomAction(flameGraphPanel))

  val settingsGroup = FusAwareActionGroup(SnapshotActionFusDescriptor.PROFILER_PRESENTATION_SETTINGS).apply {
    templatePresentation.icon = AllIcons.Actions.Show
    templatePresentation.text = profilerMessage("settings.callTree.viewSettings")
    isPopup = true
    add(
      object : DumbAwareToggleAction(commonProfilerMessage("ui.flamechart.actions.icicleGraph")) {
        // The checked state is read from the shared settings rather than from this panel, so every
        // toolbar shows the same value.
        override fun isSelected(e: AnActionEvent): Boolean = settings.state.flameGraphState.icicleGraph

        override fun setSelected(e: AnActionEvent, state: Boolean) {
          ProfilerUsageTriggerCollector.logSnapshotInteraction(
            SnapshotActionFusDescriptor.FG_ICICLE_GRAPH,
            e,
            state
          )
          // The setting is stored first, then forEachFlameGraph applies it to each registered
          // flame graph, so flipping it here inverts all open graphs.
          settings.state.flameGraphState.icicleGraph = state
          FlameGraphComponent.forEachFlameGraph {
            it.flameGraphPanel.setInverted(state)
          }
        }

        // isSelected only reads settings, so the toolbar update can run on a background thread.
        override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
      })
    add(
      object : DumbAwareToggleAction(commonProfilerMessage("ui.flamechart.actions.stickyText")) {
        override fun isSelected(e: AnActionEvent): Boolean = settings.state.flameGraphState.stickyText

        override fun setSelected(e: AnActionEvent, state: Boolean) {
          ProfilerUsageTriggerCollector.logSnapshotInteraction(
            SnapshotActionFusDescriptor.FG_STICKY_TEXT,
            e,
            state
          )
          settings.state.flameGraphState.stickyText = state
          // Only a repaint is issued here, so the painting code must read stickyText itself for
          // the change to appear.
          FlameGraphComponent.forEachFlameGraph {
            it.flameGraphPanel.repaint()
          }
        }

        override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
      })
    add(
      object : DumbAwareToggleAction(commonProfilerMessage("ui.flamechart.actions.filterSlider")) {
        override fun isSelected(e: AnActionEvent): Boolean = settings.state.flameGraphState.filterSlider

        override fun setSelected(e: AnActionEvent, state: Boolean) {
          ProfilerUsageTriggerCollector.logSnapshotInteraction(
            SnapshotActionFusDescriptor.FG_NODES_FILTER,
            e,
            state
          )
          settings.state.flameGraphState.filterSlider = state
          // Unlike the other two toggles, this one changes component layout by showing or hiding
          // the filter slider in every flame graph.
          FlameGraphComponent.forEachFlameGraph { it.setFilterSliderVisible(state) }
        }

        override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
      })
    addSeparator()
    // The same registered grouping actions appear in the call tree toolbar, so both views offer
    // one shared set of grouping options.
    add(ActionManager.getInstance().getAction("Profiler.GroupActions"))
    addSeparator()
    // The flame graph view toggle is added only under the new UI; under the classic UI the group
    // has no such entry.
    if (ExperimentalUI.isNewUI()) {
      add(ToggleFlameGraphViewAction())
    }
    add(ToggleNavigateSingleClickAction())
  }
  actions.add(settingsGroup)
  actions.add(CaptureImageActionGroup(flameGraphPanel))

  // The common Find shortcut is bound to flameGraphPanel, so it opens the search toolbar only
  // while focus is inside that panel.
  actions.add(ShowSearchToolbar(flameGraphPanel).apply {
    registerCustomShortcutSet(CommonShortcuts.getFind(), flameGraphPanel)
  })

  // The manager is null for non-differential graphs, which then get no extra actions.
  differentialFlameGraphTypeManager?.let { actions.add(it.createActions()) }

  val toolbar = ActionManager.getInstance().createActionToolbar("ProfilerFlameGraph", actions, false)
  // The toolbar is bound to the whole component, not just the panel, for action data lookup.
  toolbar.targetComponent = this
  return toolbar
}

internal fun CallTreeComponent.createActionToolbar(): ActionToolbar {
  val actions: DefaultActionGroup = DefaultActionGroup()

  actions.add(ToggleThreadListAction(this))

  val actionsManager: CommonActionsManager = CommonActionsManager.getInstance()

  // Collapse-all goes through this expander rather than the bare tree, so the action is routed
  // through the usage-aware wrapper.
  val expander = FusAwareTreeExpander(treeTable.tree)

  // Add the "Open In New Tab" actions
  actions.add(ActionManager.getInstance().getAction("Profiler.OpenTreesInNewTabGroup"))

  actions.addSeparator()

  actions.add(actionsManager.createCollapseAllAction(expander, treeTable.tree))

  val settingsGroup = FusAwareActionGroup(SnapshotActionFusDescriptor.PROFILER_PRESENTATION_SETTINGS).apply {
    templatePresentation.icon = AllIcons.Actions.Show
    templatePresentation.text = profilerMessage("settings.callTree.viewSettings")
    isPopup = true

    // Percentage display modes are left out for differential trees, along with the separator that
    // would follow them.
    if (!isDiff) {
      add(PercentsOfAllAction(this@createActionToolbar, profilerMessage("settings.callTree.percentsOfAll")))
      add(PercentsOfParentAction(this@createActionToolbar, profilerMessage("settings.callTree.percentsOfParent")))
      addSeparator()
    }
    add(ActionManager.getInstance().getAction("Profiler.GroupActions"))
    addSeparator()
    add(TreeTableHideSmallNodesAction(this@createActionToolbar.treeTable))
    add(ToggleNavigateToSelectedAction())
  }

  actions.add(settingsGroup)

  actions.addSeparator()
  actions.add(ShowCalleeListAction(
    this,
    profilerMessage("ui.show.callee.list.action.text"),
    profilerMessage("ui.show.callee.list.action.description"),
    AllIcons.Actions.ListFiles
  ))

  val toolbar = ActionManager.getInstance().createActionToolbar("CallTreeComponent", actions, false)
  // Unlike the flame graph toolbar, this one targets treeTable itself, so the actions resolve
  // their context from the table.
  toolbar.targetComponent = treeTable
  return toolbar
}

internal fun MainMethodsListComponent.createActionToolbar(): ActionToolbar {
  val actions = DefaultActionGroup()

  actions.add(ToggleThreadListAction(this))

  // This reuses the call tree's toolbar place id, and the only action offered is the thread-list
  // toggle.
  val toolbar = ActionManager.getInstance().createActionToolbar("CallTreeComponent", actions, false)
  toolbar.targetComponent = calleesList
  return toolbar
}

/**
 * The tree model must be a MainCallTreeUIModel, or the cast throws; notify defaults to firing a
 * model change.
 */
internal fun settingsChanged(treeTable: JBTreeTable, notify: (MainCallTreeUIModel) -> Unit = { it.fireModelChanged() }) {
  // Expansion and selection are captured before notify, because the model event may reset them.
  val treeState = TreeState.createOn(treeTable.tree)
  notify(treeTable.tree.model as MainCallTreeUIModel)
  // Puts back the captured state after notify, so the user's expanded paths survive a settings
  // change.
  treeState.applyTo(treeTable.tree)
}
