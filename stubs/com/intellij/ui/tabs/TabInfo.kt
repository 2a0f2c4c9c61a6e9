// Stand-in for the host platform's editor-style tabs: a tab's component, title, side component and label actions.
package com.intellij.ui.tabs

import com.intellij.openapi.actionSystem.ActionGroup
import javax.swing.JComponent

class TabInfo(var component: JComponent) {
  var text: String = ""
    private set
  var sideComponent: JComponent? = null
    private set
  var tabLabelActions: ActionGroup? = null
    private set
  var preferredFocusableComponent: JComponent? = null
    private set
  internal var owner: JBTabs? = null

  fun setText(text: String): TabInfo = apply { this.text = text; owner?.tabChanged(this) }

  fun setSideComponent(component: JComponent?): TabInfo = apply { sideComponent = component; owner?.tabChanged(this) }

  fun setTabLabelActions(actions: ActionGroup?, place: String): TabInfo = apply { tabLabelActions = actions }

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

/** The tabs: a JTabbedPane whose pages hold each tab's component, with its side component at the right. */
open class JBTabs : javax.swing.JPanel(java.awt.BorderLayout()) {
  private val pane = javax.swing.JTabbedPane()
  private val infos = ArrayList<TabInfo>()
  private val listeners = ArrayList<TabsListener>()
  private var selected: TabInfo? = null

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
  }

  private fun page(info: TabInfo): JComponent = javax.swing.JPanel(java.awt.BorderLayout()).apply {
    add(info.component, java.awt.BorderLayout.CENTER)
    info.sideComponent?.let { add(it, java.awt.BorderLayout.NORTH) }
  }

  internal fun tabChanged(info: TabInfo) {
    val index = infos.indexOf(info).takeIf { it >= 0 } ?: return
    pane.setTitleAt(index, info.text)
    pane.setComponentAt(index, page(info))
  }

  open fun addTab(info: TabInfo): TabInfo {
    info.owner = this
    infos.add(info)
    adjust(info)
    pane.addTab(info.text, page(info))
    return info
  }

  fun removeTab(info: TabInfo?) {
    val index = infos.indexOf(info ?: return).takeIf { it >= 0 } ?: return
    infos.removeAt(index)
    pane.removeTabAt(index)
    listeners.toList().forEach { it.tabRemoved(info) }
  }

  fun select(info: TabInfo, requestFocus: Boolean) {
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

  fun setPopupGroup(group: ActionGroup, place: String, addNavigationGroup: Boolean) = Unit

  fun setTabDraggingEnabled(enabled: Boolean) = Unit

  protected open fun createTabBorder(): JBTabsBorder = JBTabsBorder(this)

  protected open fun adjust(tabInfo: TabInfo) = Unit
}
