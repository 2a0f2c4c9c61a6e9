/*
 * Shows a list of step titles on the left and, on the right, a CardLayout panel with the selected
 * step's component. A tab's card name is its index in the list at insertion, so selection shows
 * the card named by selectedIndex. Each tab's isEnabled property decides whether its title is
 * drawn greyed, and any change to it repaints the list.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components

import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import java.awt.CardLayout
import java.awt.Component
import javax.swing.DefaultListCellRenderer
import javax.swing.DefaultListModel
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ListSelectionModel
import javax.swing.SwingUtilities
import javax.swing.border.Border

/** The padding of the step panels. */
val PANEL_PADDING: Border = JBUI.Borders.empty(8)

/** A list of step titles beside the panel of the selected step; steps that got no data are grayed out. */
class SideTabs {
  interface TabComponent {
    val title: String
    val isEnabled: AtomicProperty<Boolean>
    val component: JComponent
  }

  private val tabs = DefaultListModel<TabComponent>()
  private val cards = JPanel(CardLayout())
  private val list = JBList(tabs).apply {
    selectionMode = ListSelectionModel.SINGLE_SELECTION
    cellRenderer = object : DefaultListCellRenderer() {
      // Renders the tab's title instead of the tab object, and greys it out when the tab's
      // isEnabled is false.
      override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, selected: Boolean, focus: Boolean): Component =
        super.getListCellRendererComponent(list, (value as TabComponent).title, index, selected, focus).also { isEnabled = value.isEnabled.get() }
    }
    addListSelectionListener {
      // selectedIndex is -1 when nothing is selected, and then the card shown is left unchanged.
      selectedIndex.takeIf { it >= 0 }?.let { (cards.layout as CardLayout).show(cards, it.toString()) }
    }
  }

  val component: JComponent = OnePixelSplitter(false, .3f).apply {
    firstComponent = JBScrollPane(list)
    secondComponent = cards
  }

  fun insert(tab: TabComponent) {
    // The card name is the index the tab gets once added, so the third tab becomes card "2". The
    // card must be added before addElement, or the names would be off by one.
    cards.add(tab.component, tabs.size().toString())
    tabs.addElement(tab)
    // The repaint is posted to the Swing event thread, so the greying follows the change whatever
    // thread sets the property.
    tab.isEnabled.afterChange { SwingUtilities.invokeLater { list.repaint() } }
  }

  /** Selects the last step that got data. */
  fun selectLastEnabled() {
    SwingUtilities.invokeLater {
      // Searches from the end for an enabled tab. With tabs [on, off, on, off] it selects index 2;
      // if no tab is enabled, the selection is left as it is.
      val last = (tabs.size() - 1 downTo 0).firstOrNull { tabs[it].isEnabled.get() } ?: return@invokeLater
      list.selectedIndex = last
    }
  }
}
