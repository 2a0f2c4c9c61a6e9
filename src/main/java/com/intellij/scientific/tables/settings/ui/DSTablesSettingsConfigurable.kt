/*
 * Builds the settings page for data-science tables with the Kotlin UI DSL, binding each control to
 * the shared DSTablesSettingsState instance so the BoundSearchableConfigurable base class can
 * reset, compare and apply them. Two observable states, the OFF-mode property and the limit
 * checkbox, enable or disable dependent controls while the user edits. On apply, the column-limit
 * text is validated first, then the bound values are written to the state, and a settings-changed
 * event is published on the application message bus last. createPanel must run before apply,
 * because it assigns the text field that validation reads.
 */
package com.intellij.scientific.tables.settings.ui

import com.intellij.database.DataGridBundle
import com.intellij.database.run.ui.table.statisticsPanel.StatisticsPanelMode
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.options.BoundSearchableConfigurable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.ui.DialogPanel
import com.intellij.scientific.tables.DSTableBundle
import com.intellij.scientific.tables.settings.DSTablesSettingsChangeListener
import com.intellij.scientific.tables.settings.DSTablesSettingsState
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindIntText
import com.intellij.ui.dsl.builder.TopGap
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.listCellRenderer.textListCellRenderer
import com.intellij.ui.layout.selected

class DSTablesSettingsConfigurable : BoundSearchableConfigurable(
  DSTableBundle.message("settings.ds.table.main.page"),
  DS_TABLES_SETTINGS_HELP_TOPIC,
  DS_TABLES_SETTINGS_ID
) {
  companion object {
    private const val DS_TABLES_SETTINGS_ID = "DSTables"
    private const val DS_TABLES_SETTINGS_HELP_TOPIC = "reference.settings.tables"
  }

  /**
   * Assigned in createPanel and read by validateInputValue, so calling apply before the panel is
   * built throws UninitializedPropertyAccessException.
   */
  lateinit var maxColumnCountToRenderTextField: JBTextField

  override fun createPanel(): DialogPanel {
    val dsTablesSettingsState = DSTablesSettingsState.getInstance()
    // Seeded from the stored mode rather than the combo, and kept in step by onChanged, so the
    // compact-headers checkbox below is enabled only while OFF is the selected mode.
    val isOffStatisticsModeSelected = AtomicProperty(dsTablesSettingsState::statisticsPanelsDefaultMode.get() == StatisticsPanelMode.OFF)
    // Declared outside the builder so the limit field row can use its selected state; the checkbox
    // row is built first, so it is assigned before enabledIf reads it.
    lateinit var toLimitCheckBox: JBCheckBox
    return panel {
      row(DSTableBundle.message("settings.ds.table.column.statistics.row")) {
        comboBox(StatisticsPanelMode.entries, textListCellRenderer("") { value ->
          when (value) {
            StatisticsPanelMode.COMPACT -> DataGridBundle.message("action.StatisticsPanel.Show.Compact.text")
            StatisticsPanelMode.DETAILED -> DataGridBundle.message("action.StatisticsPanel.Show.Detailed.text")
            StatisticsPanelMode.OFF -> DataGridBundle.message("action.StatisticsPanel.Show.Off.text")
          }
        })
          .bindItem(getter = { dsTablesSettingsState.statisticsPanelsDefaultMode },
                    setter = { if (it != null) dsTablesSettingsState.statisticsPanelsDefaultMode = it })
          .onChanged {
            isOffStatisticsModeSelected.set(it.selectedItem == StatisticsPanelMode.OFF)
          }
      }.topGap(TopGap.MEDIUM)

      indent {
        row {
          checkBox(DSTableBundle.message("settings.table.show.compact.stat.headers.for.small.tables.checkbox"))
            .bindSelected(dsTablesSettingsState::showCompactStatisticsPanelsForSmallTables)
            .comment(DSTableBundle.message("settings.table.show.compact.stat.headers.for.small.tables.checkbox.comment"))
            .enabledIf(isOffStatisticsModeSelected)
        }.topGap(TopGap.NONE)
      }

      row {
        checkBox(DSTableBundle.message("settings.table.numpy.display.checkbox"))
          .bindSelected(dsTablesSettingsState::numpyTorchTensorflowDisplayAsTable)
      }.topGap(TopGap.MEDIUM)
      row {
        toLimitCheckBox = checkBox(DSTableBundle.message("settings.table.count.number.visible.column.checkbox"))
          .bindSelected(dsTablesSettingsState::limitRenderedColumnsCount).component
      }.topGap(TopGap.MEDIUM)

      indent {
        row {
          // The range gives the field its own 1..Int.MAX_VALUE input check, matching the
          // positive-number rule in validateInputValue.
          maxColumnCountToRenderTextField = intTextField(IntRange(1, Int.MAX_VALUE))
            .comment(DSTableBundle.message("settings.table.count.number.visible.comment"), -1)
            .bindIntText(dsTablesSettingsState::maxColumnCountToRender)
            .enabledIf(toLimitCheckBox.selected)
            .component
        }
      }

      group(DSTableBundle.message("settings.dataview.group.name")) {
        row {
          checkBox(DSTableBundle.message("settings.dataview.dg.local.filters.checkbox"))
            .bindSelected(dsTablesSettingsState::showDGLocalFiltersInDataView)
            .comment(DSTableBundle.message("settings.dataview.dg.local.filters.comment"))
        }
      }
    }
  }

  override fun apply() {
    // Validation runs before super.apply, so an invalid count throws ConfigurationException and
    // nothing is written or published.
    validateInputValue()
    super.apply()
    dsTablesSettingsChanged()
  }

  private fun dsTablesSettingsChanged() {
    // syncPublisher delivers to subscribers on the calling thread, after the new values are
    // already in the state.
    ApplicationManager.getApplication().messageBus.syncPublisher(DSTablesSettingsChangeListener.DS_TABLES_SETTINGS_TOPIC).settingsChanged()
  }

  @Throws(ConfigurationException::class)
  private fun validateInputValue() {
    // For example, " 12 " trims to 12 and passes, while "0", "-3", "abc" or blank all fail; the
    // field is checked even when the limit checkbox is unticked.
    val maxColumnCountToRender = maxColumnCountToRenderTextField.text.trim().toIntOrNull()
    if (maxColumnCountToRender == null || maxColumnCountToRender <= 0) {
      throw ConfigurationException(DSTableBundle.message("settings.table.count.number.visible.validation.message"),
                                   DSTableBundle.message("settings.table.count.number.visible.validation.title"))
    }
  }
}
