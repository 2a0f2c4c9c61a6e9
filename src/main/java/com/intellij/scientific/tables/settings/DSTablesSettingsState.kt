/*
 * Persists table display options in ds-tables-settings-state.xml as one State data-class snapshot
 * held by the platform's serializable state component. Each property getter reads the current
 * snapshot, and each setter calls updateState with a copy that changes one field, so the component
 * always swaps in a whole new State. Callers reach the registered service through getInstance.
 * Defaults come from State's constructor parameters.
 */
package com.intellij.scientific.tables.settings

import com.intellij.database.run.ui.table.statisticsPanel.StatisticsPanelMode
import com.intellij.openapi.components.ReportValue
import com.intellij.openapi.components.SerializablePersistentStateComponent
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.util.PlatformUtils

/**
 * reportStatistic lets the platform report this component in usage statistics, and the ReportValue
 * getter on the mode marks that value as reportable.
 */
@com.intellij.openapi.components.State(name = "DSTablesSettingsState", storages = [Storage("ds-tables-settings-state.xml")], reportStatistic = true)
class DSTablesSettingsState : SerializablePersistentStateComponent<DSTablesSettingsState.State>(DSTablesSettingsState.State()) {

  var statisticsPanelsDefaultMode: StatisticsPanelMode
    get() = state.statisticsPanelsDefaultMode
    set(value) {
      updateState { it.copy(statisticsPanelsDefaultMode = value) }
    }

  var showCompactStatisticsPanelsForSmallTables: Boolean
    get() = state.showCompactStatisticsPanelsForSmallTables
    set(value) {
      updateState { it.copy(showCompactStatisticsPanelsForSmallTables = value) }
    }

  var numpyTorchTensorflowDisplayAsTable: Boolean
    get() = state.numpyTorchTensorflowDisplayAsTable
    set(value) {
      updateState { it.copy(numpyTorchTensorflowDisplayAsTable = value) }
    }

  var limitRenderedColumnsCount: Boolean
    get() = state.limitRenderedColumnsCount
    set(value) {
      updateState { it.copy(limitRenderedColumnsCount = value) }
    }

  /**
   * The public name differs from the backing State field maxNumberColumnToRender.
   */
  var maxColumnCountToRender: Int
    get() = state.maxNumberColumnToRender
    set(value) {
      updateState { it.copy(maxNumberColumnToRender = value) }
    }

  var showDGLocalFiltersInDataView: Boolean
    get() = state.showDGLocalFiltersInDataView
    set(value) {
      updateState { it.copy(showDGLocalFiltersInDataView = value) }
    }

  companion object {
    fun getInstance(): DSTablesSettingsState = service()
  }

  /**
   * The default mode is chosen when State() is constructed: COMPACT under DataSpell, OFF in other
   * IDEs. Column limiting is on by default with a cap of 1200.
   */
  data class State(@get:ReportValue var statisticsPanelsDefaultMode: StatisticsPanelMode =
                     if (PlatformUtils.isDataSpell()) StatisticsPanelMode.COMPACT
                     else StatisticsPanelMode.OFF,
                   var showCompactStatisticsPanelsForSmallTables: Boolean = true,
                   var numpyTorchTensorflowDisplayAsTable: Boolean = true,
                   var limitRenderedColumnsCount: Boolean = true,
                   var maxNumberColumnToRender: Int = 1200,
                   var showDGLocalFiltersInDataView: Boolean = false)
}
