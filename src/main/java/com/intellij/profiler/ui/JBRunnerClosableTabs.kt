/*
 * Tab container that adds a close button to tabs added through addClosableTab and lets a middle
 * click close those tabs. A tab counts as closable only when its label actions hold a
 * CloseTabLabelAction. The popup menu offers close and close-others actions. Removed tabs go to
 * the ClosedTabDisposer listener registered at construction. Scroll panes shown directly in tab
 * content get a side border.
 */
package com.intellij.profiler.ui

import com.intellij.execution.ui.layout.impl.JBRunnerTabs
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.profiler.profilerMessage
import com.intellij.ui.ScrollableContentBorder
import com.intellij.ui.SideBorder
import com.intellij.ui.tabs.JBTabsBorder
import com.intellij.ui.tabs.TabInfo
import com.intellij.ui.tabs.impl.JBDefaultTabsBorder
import com.intellij.util.ui.NamedColorUtil
import com.intellij.util.ui.UIUtil

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.JLayeredPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingUtilities

class JBRunnerClosableTabs(project: Project, parent: Disposable) : JBRunnerTabs(project, parent) {

  companion object {
    /**
     * Tabs added through addTab without addClosableTab have no CloseTabLabelAction, so this
     * returns false for them and a middle click leaves them open.
     */
    private fun TabInfo.isClosable(): Boolean {
      return (tabLabelActions as? DefaultActionGroup)?.childActionsOrStubs?.any { it is CloseTabLabelAction } ?: false
    }
  }

  init {
    setPopupGroup(createCloseGroup(), "RunnerClosableTabsCloseGroup", true)
    setTabDraggingEnabled(true)
    // The tab is picked on press and removed on release, even if the mouse moved off it before
    // release.
    addTabMouseListener(object : MouseAdapter() {
      private var tabToRemove: TabInfo? = null

      override fun mousePressed(e: MouseEvent) {
        if (SwingUtilities.isMiddleMouseButton(e)) {
          tabToRemove = findInfo(e)
        }
      }

      override fun mouseReleased(e: MouseEvent?) {
        tabToRemove?.let { tab ->
          tab.takeIf { it.isClosable() }?.let { removeTab(it) }
        }
        // Cleared on every release, whatever the button, so a later release cannot remove the same
        // tab again.
        tabToRemove = null
      }
    })
    addListener(ClosedTabDisposer())
  }

  override fun createTabBorder(): JBTabsBorder = JBDefaultTabsBorder(this)

  fun addClosableTab(tab: TabInfo, select: Boolean = false) {
    // The close action comes first. Any label actions the tab already had follow a separator. The
    // apply block runs before setTabLabelActions, so tabLabelActions still holds the old group
    // there.
    tab.setTabLabelActions(DefaultActionGroup(CloseTabLabelAction(tab)).apply {
      if (tab.tabLabelActions != null) {
        addSeparator()
        tab.tabLabelActions?.let { addAll(it) }
      }
    }, ActionPlaces.UNKNOWN)
    addTab(tab)
    if (select) {
      select(tab, true)
    }
  }

  /**
   * The walk goes into the tab component itself, JPanels and JLayeredPanes only, so scroll panes
   * inside other containers are skipped. Scroll panes that already use a ScrollableContentBorder
   * keep it.
   */
  override fun adjust(tabInfo: TabInfo) {
    val c = tabInfo.component

    UIUtil.uiTraverser(c)
      .expand { o -> o === c || o is JPanel || o is JLayeredPane }
      .filter(JScrollPane::class.java)
      .forEach { if (it.border !is ScrollableContentBorder) it.border = SideBorder(NamedColorUtil.getBoundsColor(), SideBorder.NONE) }
  }

  private fun createCloseGroup(): DefaultActionGroup {
    val message = profilerMessage("ui.tabs.close")
    val closeTab = CloseTabAction(this, message, AllIcons.Actions.Close)
    val closeOthers = CloseOtherTabsAction(this, profilerMessage("ui.tabs.closeOthers"))

    return DefaultActionGroup(closeTab, closeOthers)
  }

  /**
   * Besides closing its own tab, the presence of this action is what isClosable looks for.
   */
  private inner class CloseTabLabelAction(private val tabInfo: TabInfo) :
    DumbAwareAction(profilerMessage("ui.tabs.close"), null, AllIcons.Actions.Close) {

    init {
      templatePresentation.hoveredIcon = AllIcons.Actions.CloseHovered
    }

    override fun actionPerformed(e: AnActionEvent) {
      removeTab(tabInfo)
    }

    override fun getActionUpdateThread() = ActionUpdateThread.EDT
  }
}
