// Stand-in for the host platform's editor-style tabs: a tab's component, title, side component and label actions.
package com.intellij.ui.tabs

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionPopupMenu
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.actionSystem.ex.ActionUtil
import javax.swing.JComponent

/**
 * Holds a tab's component, title, side component and label actions; each setter except the
 * focusable one asks the owning tabs to rebuild that tab's page and label.
 */
class TabInfo(var component: JComponent) {
  var text: String = ""
    private set
  var sideComponent: JComponent? = null
    private set
  var tabLabelActions: ActionGroup? = null
    private set
  internal var tabLabelPlace: String = ""
  var preferredFocusableComponent: JComponent? = null
    private set
  internal var owner: JBTabs? = null

  fun setText(text: String): TabInfo = apply { this.text = text; owner?.tabChanged(this) }

  fun setSideComponent(component: JComponent?): TabInfo = apply { sideComponent = component; owner?.tabChanged(this) }

  fun setTabLabelActions(actions: ActionGroup?, place: String): TabInfo =
    apply { tabLabelActions = actions; tabLabelPlace = place; owner?.tabChanged(this) }

  fun setPreferredFocusableComponent(component: JComponent?): TabInfo = apply { preferredFocusableComponent = component }

  fun revalidate() {
    component.revalidate()
  }
}

/** Hears of the tab picked. */
interface TabsListener {
  fun selectionChanged(oldSelection: TabInfo?, newSelection: TabInfo?) {}
  fun tabRemoved(tabToRemove: TabInfo) {}
}

/** The border a tab row draws. */
open class JBTabsBorder(val tabs: JBTabs)

/**
 * The tabs: a JTabbedPane whose pages hold each tab's component, with its side component at the right; each tab's
 * label shows its label actions as buttons, and a right click on a tab shows the popup group.
 */
open class JBTabs : javax.swing.JPanel(java.awt.BorderLayout()) {
  private val pane = javax.swing.JTabbedPane()
  private val infos = ArrayList<TabInfo>()
  private val listeners = ArrayList<TabsListener>()
  private var selected: TabInfo? = null
  private var popupGroup: Pair<ActionGroup, String>? = null

  val tabs: List<TabInfo> get() = infos.toList()
  val selectedInfo: TabInfo? get() = selected

  init {
    add(pane, java.awt.BorderLayout.CENTER)
    pane.addChangeListener {
      val new = infos.getOrNull(pane.selectedIndex)
      if (new !== selected) {
        val old = selected
        selected = new
        listeners.toList().forEach { it.selectionChanged(old, new) }
      }
    }
    pane.addMouseListener(object : java.awt.event.MouseAdapter() {
      override fun mousePressed(e: java.awt.event.MouseEvent) = showPopup(e)

      override fun mouseReleased(e: java.awt.event.MouseEvent) = showPopup(e)
    })
  }

  private fun showPopup(e: java.awt.event.MouseEvent) {
    val (group, place) = popupGroup ?: return
    if (!e.isPopupTrigger) return
    select(findInfo(e) ?: return, true)
    val menu = javax.swing.JPopupMenu()
    ActionPopupMenu.fill(menu, group, UiDataProvider.dataContextOf(this), place)
    menu.show(pane, e.x, e.y)
  }

  private fun label(info: TabInfo): JComponent = javax.swing.JPanel(java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 4, 0)).apply {
    isOpaque = false
    add(javax.swing.JLabel(info.text))
    for (action in info.tabLabelActions?.getChildren(null).orEmpty()) {
      // Separators and nested groups are dropped, and each button shows the action's template
      // presentation, which nothing updates here.
      if (action is Separator || action is ActionGroup) continue
      val presentation = action.templatePresentation
      add(javax.swing.JButton(presentation.icon).apply {
        if (presentation.icon == null) text = presentation.text
        toolTipText = presentation.text
        rolloverIcon = presentation.hoveredIcon
        isBorderPainted = false
        isContentAreaFilled = false
        margin = java.awt.Insets(0, 0, 0, 0)
        addActionListener { ActionUtil.invokeAction(action, UiDataProvider.dataContextOf(this@JBTabs), info.tabLabelPlace, null, null) }
      })
    }
  }

  private fun page(info: TabInfo): JComponent = javax.swing.JPanel(java.awt.BorderLayout()).apply {
    add(info.component, java.awt.BorderLayout.CENTER)
    info.sideComponent?.let { add(it, java.awt.BorderLayout.NORTH) }
  }

  internal fun tabChanged(info: TabInfo) {
    val index = infos.indexOf(info).takeIf { it >= 0 } ?: return
    pane.setTitleAt(index, info.text)
    pane.setComponentAt(index, page(info))
    pane.setTabComponentAt(index, label(info))
  }

  open fun addTab(info: TabInfo): TabInfo {
    info.owner = this
    infos.add(info)
    adjust(info)
    pane.addTab(info.text, page(info))
    pane.setTabComponentAt(pane.tabCount - 1, label(info))
    return info
  }

  fun removeTab(info: TabInfo?) {
    val index = infos.indexOf(info ?: return).takeIf { it >= 0 } ?: return
    infos.removeAt(index)
    pane.removeTabAt(index)
    listeners.toList().forEach { it.tabRemoved(info) }
  }

  fun select(info: TabInfo, requestFocus: Boolean) {
    // requestFocus is ignored here; the new selection is reported only through the pane's change
    // listener.
    infos.indexOf(info).takeIf { it >= 0 }?.let { pane.selectedIndex = it }
  }

  fun addListener(listener: TabsListener) {
    listeners.add(listener)
  }

  fun addTabMouseListener(listener: java.awt.event.MouseListener) {
    pane.addMouseListener(listener)
  }

  /** The tab under the mouse of [e]. */
  fun findInfo(e: java.awt.event.MouseEvent): TabInfo? = infos.getOrNull(pane.indexAtLocation(e.x, e.y))

  fun setPopupGroup(group: ActionGroup, place: String, addNavigationGroup: Boolean) {
    // addNavigationGroup is ignored: only the given group fills the right-click menu.
    popupGroup = group to place
  }

  /**
   * Ignored: tabs cannot be dragged in this stub, whatever is passed.
   */
  fun setTabDraggingEnabled(enabled: Boolean) = Unit

  protected open fun createTabBorder(): JBTabsBorder = JBTabsBorder(this)

  protected open fun adjust(tabInfo: TabInfo) = Unit
}
