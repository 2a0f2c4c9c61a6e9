/*
 * Builds and runs a resizable popup where the user edits a flat list of column filters for a data
 * grid, all joined by one shared FilterOperator that starts as AND. createPopUp rebuilds the
 * filter rows from the applied FilterExpression, wraps them in a scroll pane above a button row,
 * and records the popup so later row additions can resize it. Each row is a
 * DSSingleFilterExpression whose panel sits at the same index in panelWithFilters as in
 * currentFiltersFlatExpression, and its per-row action group holds that index. getFilters turns
 * the rows back into a FilterExpression, and the addOn callbacks are attached as plain button and
 * link listeners.
 */
package com.intellij.scientific.tables.panel.filtering

import com.intellij.CommonBundle
import com.intellij.database.datagrid.DataGrid
import com.intellij.database.datagrid.GridColumn
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.observable.util.operation
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.scientific.tables.DSTableBundle
import com.intellij.scientific.tables.api.FilterComparisonType
import com.intellij.scientific.tables.api.FilterExpression
import com.intellij.scientific.tables.api.FilterOperator
import com.intellij.scientific.tables.panel.defaultStyle
import com.intellij.ui.HyperlinkLabel
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.util.preferredHeight
import com.intellij.ui.util.preferredWidth
import com.intellij.util.ui.JBDimension
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.event.KeyEvent
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel

class DSFilterView(
  private val grid: DataGrid,
  columnsFromStart: List<GridColumn>,
  private val comparisonTypes: List<FilterComparisonType>,
) {
  /**
   * A mutable copy that is handed by reference to every DSSingleFilterExpression created
   * afterwards, so columnsAddedToTable changes the column list seen by new rows.
   */
  private val columns = columnsFromStart.toMutableList()
  private val propertyGraph = PropertyGraph()
  /**
   * Must stay index-aligned with the children of panelWithFilters, because duplicate and remove
   * actions look rows up by their fixed index.
   */
  private val currentFiltersFlatExpression = ArrayList<DSSingleFilterExpression>()
  /**
   * One operator for the whole list: the row at index 1 edits it through a combobox, and rows at
   * index 2 and beyond only display it.
   */
  private val currentOperatorPropertyGraph = propertyGraph.property(FilterOperator.AND)

  private val cancelButton = JButton(CommonBundle.getCancelButtonText())
  private val applyButton = JButton(CommonBundle.getApplyButtonText()).also { it.defaultStyle() }
  private val deleteButton = JButton(DSTableBundle.message("ds.TableFiltering.FilterView.panel.delete"))
  private val addFilterLink = HyperlinkLabel(DSTableBundle.message("ds.TableFiltering.FilterView.panel.addFilter"))
  private val panelWithFilters = JPanel(VerticalLayout(10)).also { it.border = JBUI.Borders.empty(10) }

  private var popUp: JBPopup? = null
  /**
   * Kept so the Enter key handler in createPopUp can run the same action as the Apply button; it
   * is null until addOnApplyAction is called.
   */
  private var applyAction: (() -> Unit)? = null

  private val minPopupSize = JBDimension(DSFilteringPanelSettings.MIN_POPUP_WIDTH, DSFilteringPanelSettings.MIN_POPUP_HEIGHT)

  /**
   * Each call adds another listener to the Apply button, while applyAction keeps only the latest
   * action for the Enter key.
   */
  fun addOnApplyAction(action: () -> Unit) {
    applyAction = action

    applyButton.addActionListener { action() }
  }

  fun addOnDeleteAction(action: () -> Unit) {
    deleteButton.addActionListener { action() }
  }

  fun addOnCancelAction(action: () -> Unit) {
    cancelButton.addActionListener { action() }
  }

  fun addOnAddFilterAction(action: () -> Unit) {
    addFilterLink.addHyperlinkListener { action() }
  }

  /**
   * Existing columns come first in the combined list, so distinctBy keeps an existing column over
   * an added one with the same columnNumber; for example, existing 0 and 2 plus added 2 and 3 give
   * 0, 2, 3.
   */
  fun columnsAddedToTable(addedColumns: List<GridColumn>) {
    val bothColumns = columns + addedColumns
    val uniqueColumns = bothColumns
      .distinctBy { it.columnNumber }
      .sortedWith(ByColumnNumber())

    columns.clear()
    columns.addAll(uniqueColumns)
  }

  /**
   * Reads the current state of every row plus the shared operator; the result is nullable, so
   * callers must handle a null expression.
   */
  fun getFilters(): FilterExpression? {
    return FilterExpression.fromFlatExpression(
      currentFiltersFlatExpression.map { it.getFilterSingleExpression() },
      currentOperatorPropertyGraph.get()
    )
  }

  /**
   * Only the backing list is cleared; the row panels stay in panelWithFilters until
   * updatePanelWithFilters runs again.
   */
  fun clearFilters() {
    currentFiltersFlatExpression.clear()
  }

  fun closePopUp() {
    popUp?.cancel()
    popUp = null
  }

  /**
   * A popup that was closed from outside this class still counts as not opened, because its
   * disposed flag is checked.
   */
  fun isPopupOpened(): Boolean {
    val currentPopup = popUp
    return (currentPopup != null) && !currentPopup.isDisposed
  }

  /**
   * Rows are rebuilt before the panel is assembled, and the Delete button appears only when
   * filters were already applied.
   */
  fun createPopUp(appliedFilters: FilterExpression?): JBPopup {
    val thisPanel = JPanel(BorderLayout()).also { it.border = JBUI.Borders.empty(10) }

    updatePanelWithFilters(appliedFilters)
    val scrollPane = JBScrollPane(panelWithFilters)
    scrollPane.border = BorderFactory.createEmptyBorder()
    thisPanel.add(scrollPane, BorderLayout.CENTER)
    thisPanel.add(createPanelWithButtons(toDisplayDeleteButton = appliedFilters != null), BorderLayout.SOUTH)

    // lateinit lets the Enter handler refer to the popup before it exists; the handler can only
    // fire after createPopup has assigned it.
    lateinit var mainPopup: JBPopup
    val builder = JBPopupFactory.getInstance().createComponentPopupBuilder(thisPanel, null)
      .setProject(grid.project)
      .setRequestFocus(true)
      .setResizable(true)
      .setMovable(true)
      .setCancelOnClickOutside(false)
      .setTitle(DSTableBundle.message("ds.TableFiltering.FilterView.panel.name"))
      .setMinSize(minPopupSize)
      .setKeyEventHandler { event ->
        if (event?.keyCode == KeyEvent.VK_ENTER) {
          // Enter applies and then closes the popup with OK; every other key returns false so the
          // popup handles it as usual.
          applyAction?.invoke()
          mainPopup.closeOk(event)
          return@setKeyEventHandler true
        }
        false
      }
      .setLocateWithinScreenBounds(false)

    val popup = builder.createPopup()
    popup.canClose()
    mainPopup = popup

    // Sizing needs the created popup's content, so it runs after createPopup; a null size leaves
    // the builder's size unchanged.
    computePopupSize(mainPopup)?.let {
      mainPopup.setSize(it)
    }

    // Stored so addNewFilter and DuplicateFilterAction can resize the open popup.
    popUp = mainPopup
    return mainPopup
  }

  private fun createPanelWithButtons(toDisplayDeleteButton: Boolean): JPanel {
    return panel {
      row {
        cell(addFilterLink)
          .align(AlignX.LEFT)

        // An empty resizable column pushes the Delete, Cancel and Apply buttons to the right edge.
        label("")
          .resizableColumn()
        if (toDisplayDeleteButton) cell(deleteButton)
          .align(AlignX.RIGHT)
          .gap(RightGap.SMALL)
        cell(cancelButton)
          .align(AlignX.RIGHT)
          .gap(RightGap.SMALL)
        cell(applyButton)
          .align(AlignX.RIGHT)
          .gap(RightGap.SMALL)
      }
    }
  }

  private fun updatePanelWithFilters(filters: FilterExpression?) {
    // The panel children and currentFiltersFlatExpression must stay index-aligned.
    panelWithFilters.removeAll()
    currentFiltersFlatExpression.clear()
    // With no applied filters the popup starts with one blank row.
    if (filters == null) {
      addNewFilter()
    }
    else {
      filters.getFlatFilterExpression().forEachIndexed { index, filter ->
        createSingleFilterExpression(index, filter)?.let { oneFilter ->
          panelWithFilters.add(oneFilter.createPanel())
          currentFiltersFlatExpression.add(oneFilter)
        }
      }
    }
  }

  fun addNewFilter() {
    // The current size becomes the new row's index, so the row gets the first panel for its
    // position.
    val singleFilterExpression =
      createSingleFilterExpression(currentFiltersFlatExpression.size, null) ?: return
    val newFilterPanel = singleFilterExpression.createPanel()
    panelWithFilters.add(newFilterPanel)
    currentFiltersFlatExpression.add(singleFilterExpression)
    // Resizing happens before validate so the layout uses the new popup size; a disposed popup is
    // left alone.
    popUp?.let { currentPopup ->
      if (!currentPopup.isDisposed) {
        computePopupSize(currentPopup)?.let {
          currentPopup.setSize(it)
        }
      }
    }
    panelWithFilters.validate()
    // After validate the new row has real bounds, so scrolling brings it into view.
    panelWithFilters.scrollRectToVisible(newFilterPanel.bounds)
  }

  private fun createSingleFilterExpression(index: Int, filter: FilterExpression.SingleExpression?): DSSingleFilterExpression? {
    // Without columns there is nothing to filter on, and every caller treats null as "no row".
    if (columns.isEmpty()) {
      return null
    }
    val firstPanel = createFirstPanel(index)
    // A new row defaults to the first column, EQUALS and an empty value.
    val initialSingleExpression = filter ?: FilterExpression.SingleExpression(columns[0].name, FilterComparisonType.EQUALS, "")
    // The row is offset by the width difference from the combobox panel so that every row's
    // controls line up; for index 1 the gap is 0.
    val computeLeftGapForFirstPanel = computeLeftGapForFirstPanel(firstPanel)
    val groupAction = DuplicateRemoveActionGroup(index)
    val group = DefaultActionGroup(groupAction)
    return DSSingleFilterExpression(
      grid,
      columns,
      comparisonTypes,
      firstPanel,
      computeLeftGapForFirstPanel,
      group,
      propertyGraph,
      initialSingleExpression
    )
  }

  private fun createFirstPanel(index: Int): JPanel {
    //For index == 0 we show a panel with the `where` label,
    //for index == 1 we show a panel with the operator combobox,
    //for all other filters, we show a panel with only operator label
    return when (index) {
      0 -> createFirstPanelWhereLabel()
      1 -> createFirstPanelOperatorCombobox(currentOperatorPropertyGraph)
      else -> createFirstPanelOperatorLabel(currentOperatorPropertyGraph)
    }
  }

  private fun createFirstPanelWhereLabel(): DialogPanel {
    return panel {
      row {
        label(DSTableBundle.message("ds.TableFiltering.FilterView.panel.where"))
      }
    }
  }

  private fun createFirstPanelOperatorCombobox(operator: GraphProperty<FilterOperator>): JPanel {
    return panel {
      row {
        comboBox(FilterOperator.entries, SimpleListCellRenderer.create("") { OperatorDisplayName.invoke(it) })
          .bindItem(operator)
      }
    }
  }

  private fun createFirstPanelOperatorLabel(currentOperator: GraphProperty<FilterOperator>): JPanel {
    return panel {
      row {
        // The label starts with the current name, and bindText changes it whenever the shared
        // operator changes.
        val cell = label(currentOperator.get().displayName)
        cell.bindText(
          operation(currentOperator) {
            currentOperator.get().displayName
          }
        )
      }
    }
  }

  /**
   * Returns null when the content has no preferred size or there are no rows; the first row's
   * height is used as the height of every row.
   */
  private fun computePopupSize(currentPopup: JBPopup): Dimension? {
    val preferredSize = currentPopup.content.preferredSize ?: return null
    val firstFilter = panelWithFilters.components.firstOrNull() as? JComponent ?: return null
    val oneFilterHeight = firstFilter.preferredHeight
    val filtersNumber = currentFiltersFlatExpression.size

    // Up to 5 filters the popup grows with each one; beyond that it keeps its height and scrolls
    val newPopupHeight = if (currentPopup.isVisible) {
      if (filtersNumber < 5) preferredSize.height + oneFilterHeight
      else preferredSize.height
    }
    else {
      if (filtersNumber < 5) preferredSize.height
      else {
        val numberOfExtraFilters = filtersNumber - 5
        preferredSize.height - oneFilterHeight * numberOfExtraFilters
      }
    }
    return Dimension(preferredSize.width, newPopupHeight)
  }

  private fun computeLeftGapForFirstPanel(currentPanel: JPanel): Int {
    // Example: if the combobox panel is 90 wide and the "where" panel is 50 wide, the gap is 40.
    return createFirstPanel(1).preferredWidth - currentPanel.preferredWidth
  }

  /**
   * Each row gets its own group with the row index fixed at creation, which is why removal
   * rebuilds every row.
   */
  inner class DuplicateRemoveActionGroup(val index: Int) :
    ActionGroup(DSTableBundle.message("ds.TableFiltering.FilterView.panel.group.text"),
                DSTableBundle.message("ds.TableFiltering.FilterView.panel.group.description"),
                AllIcons.Actions.More) {

    init {
      // Shown as a popup menu under the More icon without a dropdown arrow.
      isPopup = true
      templatePresentation.putClientProperty(ActionUtil.HIDE_DROPDOWN_ICON, true)
    }

    inner class DuplicateFilterAction() : DumbAwareAction(DSTableBundle.message("ds.TableFiltering.FilterView.panel.duplicateFilter")) {
      override fun actionPerformed(e: AnActionEvent) {
        // The copy takes the row's current edited values and is appended at the end, not next to
        // the original.
        val originalFilter = currentFiltersFlatExpression[index]
        val duplicatedFilter =
          createSingleFilterExpression(currentFiltersFlatExpression.size, originalFilter.getFilterSingleExpression()) ?: return
        val duplicatedFilterPanel = duplicatedFilter.createPanel()
        panelWithFilters.add(duplicatedFilterPanel)
        popUp?.let { currentPopup ->
          if (!currentPopup.isDisposed) {
            computePopupSize(currentPopup)?.let {
              currentPopup.setSize(it)
            }
          }
        }
        panelWithFilters.validate()
        // Unlike addNewFilter, the row is added to the list after resizing, so the resize counts
        // the rows without the duplicate.
        currentFiltersFlatExpression.add(duplicatedFilter)
        panelWithFilters.scrollRectToVisible(duplicatedFilterPanel.bounds)
      }
    }

    inner class RemoveFilterAction() : DumbAwareAction(DSTableBundle.message("ds.TableFiltering.FilterView.panel.removeFilter")) {
      override fun actionPerformed(e: AnActionEvent) {
        // The index was fixed when the group was created, so the rows are rebuilt via
        // updatePanelWithFilters, which renumbers the later rows' actions and gives the rows that
        // shift up to position 0 or 1 their own first panel (row 0 shows "where", row 1 shows the
        // operator combobox).
        currentFiltersFlatExpression.removeAt(index)
        updatePanelWithFilters(
          FilterExpression.fromFlatExpression(currentFiltersFlatExpression.map { it.getFilterSingleExpression() },
                                              currentOperatorPropertyGraph.get()))
        // The rows were replaced, so a new layout and repaint are needed to show them.
        panelWithFilters.revalidate()
        panelWithFilters.repaint()
      }
    }

    override fun getChildren(e: AnActionEvent?): Array<AnAction> {
      // Without an event the menu has no entries.
      if (e == null) return emptyArray()
      return arrayOf(RemoveFilterAction(), DuplicateFilterAction())
    }
  }
}
