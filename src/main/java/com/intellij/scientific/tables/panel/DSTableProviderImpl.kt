/*
 * Builds the data-science table: createTable creates a DSDataHookUp and a DSGridHelper, then picks
 * a hierarchical or an ordinary result panel and gives it a lambda that configures its grid. Both
 * lambdas share configureCommonTableSettings. They differ in the grid helper wrapping, the object
 * formatter and the cell renderer factories. Once the panel exists, a focus-on-click listener, the
 * header toolbars and user data are attached. The panel is then wrapped in DSTableWithStatistics,
 * which is also stored on the panel under DS_TABLE_KEY.
 */
package com.intellij.scientific.tables.panel

import com.intellij.database.csv.CsvSettingsService
import com.intellij.database.datagrid.DataGrid
import com.intellij.database.datagrid.DataGridAppearance
import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridHelper
import com.intellij.database.datagrid.GridUtil
import com.intellij.database.datagrid.setPageSize
import com.intellij.database.datagrid.color.TableHeatmapColorLayer
import com.intellij.database.extractors.BaseObjectFormatter
import com.intellij.database.extractors.NestedTableAwareObjectFormatter
import com.intellij.database.run.ui.HierarchicalTableResultPanel
import com.intellij.database.run.ui.TableResultPanel
import com.intellij.database.run.ui.grid.editors.GridCellEditorHelper
import com.intellij.database.run.ui.grid.editors.GridCellEditorHelperImpl
import com.intellij.database.run.ui.grid.renderers.CollapsedCellRendererFactory
import com.intellij.database.run.ui.grid.renderers.DefaultBooleanRendererFactory
import com.intellij.database.run.ui.grid.renderers.DefaultNumericRendererFactory
import com.intellij.database.run.ui.grid.renderers.DefaultTextRendererFactory
import com.intellij.database.run.ui.grid.renderers.GridCellRendererFactories
import com.intellij.database.run.ui.grid.renderers.GridCellRendererFactory
import com.intellij.database.run.ui.grid.renderers.NestedTableCellRendererFactory
import com.intellij.database.settings.DataGridAppearanceSettings
import com.intellij.database.settings.DataGridSettings
import com.intellij.ide.ui.customization.CustomActionsSchema
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.scientific.tables.DSDataHookUp
import com.intellij.scientific.tables.api.DSPanelInfo
import com.intellij.scientific.tables.api.DSTableDataType
import com.intellij.util.PlatformUtils
import com.intellij.util.ui.JBUI
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

object DSTableProviderImpl : DSTableProvider {
  override fun createTable(
    project: Project,
    panelInfo: DSPanelInfo,
    enableHierarchicalSupport: Boolean,
    dataType: DSTableDataType,
    isDynamicTable: Boolean,
  ): DSTable {
    // The grid helper gets the hook-up's data model only when hierarchical support is on;
    // otherwise it gets null.
    val dataHookUp = DSDataHookUp(project, enableHierarchicalSupport)
    val gridHelper = DSGridHelper(panelInfo.insideNotebook,
                                                  if (enableHierarchicalSupport) dataHookUp.dataModel else null)
    // Runs before either panel is built, so it sees the helper's page-size state before
    // configureNestedTable may change defaultPageSize.
    setPageSize(dataHookUp, gridHelper)
    // Ordinary grids get a plain BaseObjectFormatter and only the three default renderer
    // factories.
    val configureOrdinaryTable = { grid: DataGrid, mutator: DataGridAppearance ->
      configureCommonTableSettings(grid, mutator, gridHelper, panelInfo)
      grid.setObjectFormatterProvider { BaseObjectFormatter() }
      GridCellRendererFactories.set(grid,
                                    GridCellRendererFactories(getCellRendererFactories(grid,  false)))
    }
    // Nested grids wrap the shared helper in HierarchicalGridHelper and use a formatter that
    // handles nested tables. The additional-rows call below runs after the common settings, so the
    // registry value (default 0) replaces the five rows added for scrollPastLastLine.
    val configureNestedTable = { grid: DataGrid, mutator: DataGridAppearance ->
      configureCommonTableSettings(grid, mutator, HierarchicalGridHelper(gridHelper), panelInfo)
      grid.setObjectFormatterProvider { NestedTableAwareObjectFormatter() }
      GridCellRendererFactories.set(grid, GridCellRendererFactories(getCellRendererFactories(grid,  true)))
      mutator.isResultViewSetShowHorizontalLines = true
      mutator.isHoveredRowBgHighlightingEnabled = true
      GridUtil.getSettings(grid)?.let {
        // Skipped when the grid has no settings attached.
        it.isFloatingToolbarCustomizable = false
      }
      mutator.setResultViewAdditionalRowsCount(Registry.intValue("grid.tables.hierarchical.additional.rows", 0))
      val defaultPageSize = Registry.intValue("grid.tables.hierarchical.default.page.size", -1)
      if (defaultPageSize > 0) {
        // Only a positive registry value enables the limit. For example, 100 sets the limit on
        // with a default of 100, while the default -1 or 0 leaves the helper untouched.
        gridHelper.isLimitDefaultPageSize = true
        gridHelper.defaultPageSize = defaultPageSize
      }
    }
    val resultPanel: TableResultPanel
    if (enableHierarchicalSupport) {
      // Both branches use the same popup group id, and the cast throws if that id does not resolve
      // to an ActionGroup.
      resultPanel = object : HierarchicalTableResultPanel(project, dataHookUp, ActionManager.getInstance().getAction("DS.Table.TableResult.PopupGroup") as ActionGroup, configureNestedTable) {
        override fun uiDataSnapshot(sink: DataSink) {
          super.uiDataSnapshot(sink)
          // Publishes an editor wrapper for this panel as FILE_EDITOR in its data context, with a
          // supplier that returns an empty string.
          sink[PlatformCoreDataKeys.FILE_EDITOR] =
            GridUtil.getOrCreateEditorWrapper(this, project) { "" }
        }

        // Every column of the hierarchical panel starts at position 0, whatever its index.
        override fun getInitialPosition(column: GridColumn): Int {
          return 0
        }
      }
    }
    else {
      resultPanel = object : TableResultPanel(project, dataHookUp, ActionManager.getInstance().getAction("DS.Table.TableResult.PopupGroup") as ActionGroup, configureOrdinaryTable) {
        override fun uiDataSnapshot(sink: DataSink) {
          super.uiDataSnapshot(sink)
          sink[PlatformCoreDataKeys.FILE_EDITOR] =
            GridUtil.getOrCreateEditorWrapper(this, project) { "" }
        }
      }
    }
    // A click anywhere in the result view requests focus for the panel's preferred component, with
    // the request forced.
    resultPanel.addResultViewMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        IdeFocusManager.getInstance(project).requestFocus(resultPanel.preferredFocusedComponent, true)
      }
    })
    val leftToolbarActions = getLeftToolbarActionsGroup()
    // A table that is not dynamic is treated as static when choosing the right toolbar.
    val rightToolbarActions = getRightToolbarActionsGroup(dataType, !isDynamicTable)
    GridUtil.addGridHeaderComponent(resultPanel, true, leftToolbarActions, rightToolbarActions)
    val dsTable = DSTableWithStatistics(resultPanel, dataHookUp.loader)
    resultPanel.putUserData(DS_TABLE_KEY, dsTable)
    // Sets the heatmap layer's old-colors flag on this panel.
    resultPanel.putUserData(TableHeatmapColorLayer.HEATMAP_OLD_COLORS, true)
    return dsTable
  }

  /**
   * Order matters: for hierarchical grids the collapsed and nested factories come before the three
   * defaults, giving five factories instead of three.
   */
  private fun getCellRendererFactories(grid: DataGrid, isHierarchicalTable: Boolean): List<GridCellRendererFactory> {
    val defaultCellRenderFactories = listOf(
      DefaultBooleanRendererFactory(grid),
      DefaultNumericRendererFactory(grid),
      DefaultTextRendererFactory(grid)
    )
    return if (isHierarchicalTable) listOf(
      CollapsedCellRendererFactory(grid),
      NestedTableCellRendererFactory(grid),
    ) + defaultCellRenderFactories
    else defaultCellRenderFactories
  }


  /**
   * Applied by both configuration lambdas before their own settings, so those lambdas can override
   * anything set here.
   */
  private fun configureCommonTableSettings(grid: DataGrid,
                                           mutator: DataGridAppearance,
                                           gridHelper: GridHelper,
                                           panelInfo: DSPanelInfo) {
    GridCellEditorHelper.set(grid, GridCellEditorHelperImpl())
    GridHelper.set(grid, gridHelper)
    // The safe cast yields null when the service returns something other than DataGridSettings,
    // and the settings lookups below then skip their blocks.
    GridUtil.putSettings(grid, CsvSettingsService.getDatabaseSettings() as? DataGridSettings)
    mutator.isTransparentColumnHeaderBackground = false
    mutator.isTransparentRowHeaderBackground = true
    mutator.anonymousColumnName = ""
    mutator.isResultViewAllowMultilineColumnLabels = true
    mutator.isResultViewStriped = DataGridAppearanceSettings.getSettings().isStripedTable
    mutator.addSpaceForHorizontalScrollbar(true)
    if (panelInfo.scrollPastLastLine) mutator.setResultViewAdditionalRowsCount(5)
    if (panelInfo.showBorder) {
      // A one-pixel line in the editor border colour.
      grid.panel.component.border = JBUI.Borders.customLine(JBUI.CurrentTheme.Editor.BORDER_COLOR, 1)
    }
    // Local filtering starts disabled for new tables.
    GridUtil.getSettings(grid)?.let { it.isEnableLocalFilterByDefault = false }
  }

  private fun getLeftToolbarActionsGroup(): ActionGroup {
    return ActionManager.getInstance().getAction("DS.Tables.Left.Toolbar") as ActionGroup
  }

  /**
   * DataSpell always gets the DS toolbar, whatever the data type. Elsewhere, EXTERNAL and
   * KOTLIN_DATAFRAME get the KT toolbar. Any other type gets the static PY toolbar when static,
   * otherwise the group resolved through CustomActionsSchema.
   */
  private fun getRightToolbarActionsGroup(dataType: DSTableDataType, isStaticTable: Boolean): ActionGroup =
    if (PlatformUtils.isDataSpell()) ActionManager.getInstance().getAction("DS.Tables.Right.Toolbar") as ActionGroup
    else when (dataType) {
      DSTableDataType.EXTERNAL, DSTableDataType.KOTLIN_DATAFRAME -> ActionManager.getInstance().getAction("KT.Tables.Right.Toolbar") as ActionGroup
      else -> {
        if (isStaticTable) ActionManager.getInstance().getAction("PY.Tables.Right.Toolbar.Static") as ActionGroup
        else CustomActionsSchema.getInstance().getCorrectedAction("PY.Tables.Right.Toolbar.Customize.Actions.Group") as ActionGroup
      }
    }
}
