/*
 * Lets a scientific table be shown as a table, a chart, or both side by side. The first selection
 * wraps the table's grid panel and a new chart panel in a splitter and stores that splitter as a
 * client property of the table component; later selections only change which side of it is
 * visible. The chart side starts as a delayed loading placeholder. A pooled thread reads every row
 * into a data frame, then the event dispatch thread swaps in the chart page and retargets the
 * toolbars. isSelected works out the current mode from which splitter sides are visible.
 */
package com.intellij.scientific.tables.charts.panel.actions

import com.intellij.charts.core.ChartPage
import com.intellij.charts.core.axes.settings.AxesSettings
import com.intellij.charts.core.settings.ChartSettings
import com.intellij.charts.dataframe.DataFrame
import com.intellij.charts.dataframe.DataFrameImpl
import com.intellij.charts.dataframe.columns.Column
import com.intellij.charts.dataframe.columns.DoubleColumn
import com.intellij.charts.dataframe.columns.IntColumn
import com.intellij.charts.dataframe.columns.LongColumn
import com.intellij.charts.dataframe.columns.StringColumn
import com.intellij.charts.settings.SeriesSettingsPanel
import com.intellij.database.run.ui.grid.GridMainPanel
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.toolbarLayout.ToolbarLayoutStrategy
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.ui.UiUtils
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.scientific.tables.DSTableRawData
import com.intellij.scientific.tables.api.DSTableDataRetrieverFromDataSource
import com.intellij.scientific.tables.charts.i18n.DSTableChartsBundle
import com.intellij.scientific.tables.panel.DSTable
import com.intellij.scientific.tables.panel.DS_TABLE_DATA_KEY
import com.intellij.scientific.tables.panel.actions.DSShowBaseAction
import com.intellij.scientific.tables.panel.actions.DSShowBaseAction.ViewPageType
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.components.TwoSideComponent
import com.intellij.util.concurrency.EdtScheduler
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.border.CompoundBorder

class DSShowChartAction : DSShowBaseAction() {
  companion object {
    /**
     * Client property key on the table component. Once it is set, setSelected reuses the stored
     * splitter instead of building a second chart panel.
     */
    private val SPLIT_KEY: Key<OnePixelSplitter> = Key.create("com.intellij.scientific.tables.panel.split")

    /**
     * Returns the container that holds the grid. If the table component's parent is already a
     * OnePixelSplitter, it returns the splitter's parent instead; a parent that is not a
     * JComponent yields null.
     */
    private fun getUnderlyingPanel(e: AnActionEvent): JComponent? {
      val table = e.getData(DS_TABLE_DATA_KEY) as? DSTable ?: return null
      return table.component.parent?.let {
        val cur = if (it is OnePixelSplitter) it.parent as? JComponent else it as? JComponent
        cur
      }
    }

    /**
     * Only a true state does anything, so deselecting leaves the layout as it is. A missing table,
     * data retriever, parent or GridMainPanel makes the method return without changing the layout.
     */
    fun setSelected(e: AnActionEvent, state: Boolean, type: ViewPageType) {
      if (!state)
        return
      val table = e.getData(DS_TABLE_DATA_KEY) as? DSTable ?: return
      var split = table.component.getClientProperty(SPLIT_KEY) as? OnePixelSplitter
      if (split == null) {
        val tableDataRetriever = table.tableDataRetrieverFromDataSource ?: return
        val underlyingPanel = getUnderlyingPanel(e) ?: return
        // Assigning this grid panel as the splitter's first component moves it under the splitter,
        // because a Swing component can have only one parent.
        val tablePage = underlyingPanel.components.filterIsInstance<GridMainPanel>().firstOrNull() ?: return
        split = TableChartSplitter(tablePage).apply {
          firstComponent = tablePage
          secondComponent = createChartPanelAndGetComponent(table, tableDataRetriever)
        }
        underlyingPanel.add(split)
        UiUtils.putUserData(table.component, SPLIT_KEY, split)
      }
      // For example, CHART hides the table side and shows the chart side, while SPLIT shows both.
      split.firstComponent.isVisible = type == ViewPageType.SPLIT || type == ViewPageType.TABLE
      split.secondComponent.isVisible = type == ViewPageType.SPLIT || type == ViewPageType.CHART
    }

    fun isSelected(e: AnActionEvent, type: ViewPageType): Boolean {
      val table = e.getData(DS_TABLE_DATA_KEY) as? DSTable ?: return false
      // With no splitter yet, only the grid is on screen, so TABLE alone reports as selected.
      val split = table.component.getClientProperty(SPLIT_KEY) as? OnePixelSplitter ?: return type == ViewPageType.TABLE
      return when (type) {
        // TABLE and CHART each require the other side to be hidden. If both sides are hidden, no
        // mode reports as selected.
        ViewPageType.TABLE -> split.firstComponent.isVisible && !split.secondComponent.isVisible
        ViewPageType.CHART -> !split.firstComponent.isVisible && split.secondComponent.isVisible
        ViewPageType.SPLIT -> split.firstComponent.isVisible && split.secondComponent.isVisible
      }
    }

    /**
     * Returns the chart container at once, showing a loading placeholder and two toolbars. The
     * data loads in the background and the chart page replaces the placeholder later.
     */
    private fun createChartPanelAndGetComponent(table: DSTable, tableDataRetriever: DSTableDataRetrieverFromDataSource): JPanel {
      val progressBar = JProgressBar()

      // Loading progress
      val loadingPanel = ChartLoadingPanel(table).apply {
        isVisible = false
        layout = BoxLayout(this, BoxLayout.X_AXIS)
        add(Box.createHorizontalGlue())
        add(JPanel(null).apply {
          layout = BoxLayout(this, BoxLayout.Y_AXIS)
          add(JLabel(DSTableChartsBundle.message("chart.output.loading")))
          add(progressBar)
        })
        add(Box.createHorizontalGlue())
      }

      // The loading panel appears only if loading takes a while
      val loadingShowFuture = EdtScheduler.getInstance().schedule(500) {
        loadingPanel.isVisible = true
      }

      val actionManager = ActionManager.getInstance()

      // Toolbar
      val groupAction = actionManager.getAction("DS.Console.EditorChartResult.Group") as ActionGroup
      val toolbar = actionManager.createActionToolbar("CHART_IN_JUPYTER_NOTE_TABLE", groupAction, true)
      toolbar.component.isOpaque = false
      toolbar.component.border = JBUI.Borders.empty()
      toolbar.targetComponent = loadingPanel
      val secondaryActionGroup =
        actionManager.getAction("DS.Console.EditorChartResult.Group.Secondary") as ActionGroup
      val secondaryToolbar = actionManager.createActionToolbar("CHART_IN_JUPYTER_NOTE_TABLE", secondaryActionGroup, true).apply {
        component.isOpaque = false
        layoutStrategy = ToolbarLayoutStrategy.NOWRAP_STRATEGY
        component.border = JBUI.Borders.empty()
        // The secondary toolbar stays hidden until the chart page is in place.
        this.component.isVisible = false
        targetComponent = loadingPanel
      }
      val toolbarPanel = TwoSideComponent(toolbar.component, secondaryToolbar.component).apply {
        isOpaque = false
        // The 1-pixel bottom line takes one pixel off the bottom inset, so the total height still
        // matches the theme's toolbar insets. When the theme gives no insets, fixed padding is
        // used instead.
        border = CompoundBorder(JBUI.Borders.customLine(JBUI.CurrentTheme.Editor.BORDER_COLOR, 0, 0, 1, 0), JBUI.CurrentTheme.Toolbar.horizontalToolbarInsets()?.let {
          JBUI.Borders.empty(it.top, it.left, it.bottom - 1, it.right)
        } ?: JBUI.Borders.empty(1, 0, 0, 5))
      }
      val panel = JPanel(BorderLayout()).apply {
        isOpaque = false
        border = JBUI.Borders.customLine(JBUI.CurrentTheme.Editor.BORDER_COLOR, 1)
        add(toolbarPanel, BorderLayout.NORTH)
        add(loadingPanel, BorderLayout.CENTER)
      }

      ApplicationManager.getApplication().executeOnPooledThread {
        // Loading every row can be slow, so it runs off the UI thread; ProgressBarIndicator feeds
        // the loading fraction to the progress bar.
        val dataFrame = getDataFrame(tableDataRetriever, ProgressBarIndicator(progressBar))
        // Swing components may only be changed on the event dispatch thread.
        runInEdt {
          val chartPageComponent = createChartPanelAndGetComponent(table, dataFrame)
          toolbar.targetComponent = chartPageComponent
          secondaryToolbar.targetComponent = chartPageComponent
          secondaryToolbar.component.isVisible = true
          panel.add(chartPageComponent, BorderLayout.CENTER)
          // The chart takes the CENTER slot and the loading panel is then removed from the
          // container.
          panel.remove(loadingPanel)
          loadingShowFuture.cancel()
        }
      }
      return panel
    }

    /**
     * Builds a chart page with default axes and no preset series. It is registered with the
     * table's disposable, so it is disposed together with the table.
     */
    private fun createChartPanelAndGetComponent(table: DSTable, dataFrame: DataFrame): JComponent {
      val chartPage = ChartPage(ChartSettings(AxesSettings(), listOf()), SeriesSettingsPanel.Mode.WITHOUT_COLUMNS_LIST)
      chartPage.assignDataFrame(dataFrame)
      Disposer.register(table.disposable, chartPage)
      val layout = BorderLayout()
      return ChartPagePanel(chartPage, table, layout).apply {
        add(chartPage.component, BorderLayout.CENTER)
      }
    }

    /**
     * Reads all rows in one chunk by setting chunkSize to rowCount, collecting the values into one
     * list per column. Each list is then turned into a typed column based on the column's data
     * type, and the fraction is set to 1.0 when done.
     */
    private fun getDataFrame(tableDataRetriever: DSTableDataRetrieverFromDataSource, progressIndicator: ProgressIndicator): DataFrame {
      progressIndicator.fraction = 0.0
      val colCount = tableDataRetriever.nColumns
      val rowCount = tableDataRetriever.nRows
      // generateSequence calls its lambda for each element, so every column gets its own list.
      val data = generateSequence { mutableListOf<Any?>() }.take(colCount).toList()
      tableDataRetriever.chunkSize = rowCount
      // A null chunk adds nothing. Otherwise, column i of each chunk is appended to data[i].
      tableDataRetriever.loadInChunks(progressIndicator, 0, rowCount, null) { dataChunk: DSTableRawData?, _: Boolean ->
        dataChunk?.cols?.let { cols -> for (i in 0 until tableDataRetriever.nColumns) data[i].addAll(cols[i]) }
      }
      // Tabs, newlines and carriage returns are stripped from column names. For example,
      // "\tprice\n" becomes "price", and a name left empty becomes "index".
      val replacePatternRegex = "[\\t\\n\\r]+".toRegex()

      return data.mapIndexed { index, d ->
        val columnName = tableDataRetriever.getColumnName(index).replace(replacePatternRegex, "").let { if (it.isEmpty()) "index" else it }
        // Numeric values are parsed only when they are strings; a value that is not a string or
        // does not parse becomes null. For example, "3.5" in an int32 column becomes null. A null
        // or unlisted data type gives a StringColumn of each value's toString().
        when (tableDataRetriever.getColumnDataType(index)?.lowercase()) {
          "float32", "float64" -> DoubleColumn(columnName, d.map { (it as? String)?.toDoubleOrNull() }.toMutableList())
          "uint8", "uint16", "int8", "int16", "int32" ->
            IntColumn(columnName, d.map { (it as? String)?.toIntOrNull() }.toMutableList())
          "uint32", "uint64", "int64" ->
            LongColumn(columnName, d.map { (it as? String)?.toLongOrNull() }.toMutableList())
          else -> StringColumn(columnName, d.map { it?.toString() }.toMutableList())
        }
      }.toMutableList<Column>().also { progressIndicator.fraction = 1.0 }.let { DataFrameImpl(it) }
    }
  }

  /**
   * The toolbar toggle reports selected only when the view is in chart-only mode.
   */
  override fun isSelected(e: AnActionEvent): Boolean {
    return isSelected(e, ViewPageType.CHART)
  }
  /**
   * Switches to chart-only mode; deselecting is ignored by the shared setSelected.
   */
  override fun setSelected(e: AnActionEvent, state: Boolean) {
    setSelected(e, state, ViewPageType.CHART)
  }
}
