/*
 * Builds one row of a table-filter panel for editing a single column, condition and value filter.
 * The edited values live in observable properties from a shared PropertyGraph, and the column
 * combo box, condition combo box and value text field are bound to them. getFilterSingleExpression
 * reads them back into an expression. Choosing a column rebuilds the condition combo box inside a
 * placeholder, so its choices can depend on the column's type. Choosing a None- or NaN-testing
 * condition disables the value field.
 */
package com.intellij.scientific.tables.panel.filtering

import com.intellij.database.datagrid.DataGrid
import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridHelper
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import com.intellij.scientific.tables.DSTableBundle
import com.intellij.scientific.tables.api.FilterComparisonType
import com.intellij.scientific.tables.api.FilterExpression
import com.intellij.scientific.tables.panel.DSGridHelper
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.IntelliJSpacingConfiguration
import com.intellij.ui.dsl.builder.Placeholder
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.columns
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.ui.dsl.listCellRenderer.listCellRenderer

import javax.swing.BorderFactory
import javax.swing.JPanel

class DSSingleFilterExpression(
  private val grid: DataGrid,
  private val columns: List<GridColumn>,
  private val comparisonTypes: List<FilterComparisonType>,
  private val firstPanel: JPanel,
  private val firstPanelLeftGap: Int,
  actionGroup: ActionGroup,
  propertyGraph: PropertyGraph,
  initialSingleExpression: FilterExpression.SingleExpression
) {

  /**
   * The properties start from the initial expression, so the row first shows that expression.
   */
  private val filter = FilterSingleExpressionGraphProperty.fromFilterSingleExpression(initialSingleExpression, propertyGraph)
  private val toolbar = ActionManager.getInstance().createActionToolbar("DSFilterOneColumnView", actionGroup, true)
  /**
   * True while the current condition takes a value; the init block keeps it in step with
   * filter.condition.
   */
  private val isEnterValueTextFieldEnabled = propertyGraph.property(isNotNullRelatedFilterCondition())

  /**
   * Assigned in createPanel; the column combo box's onChanged handler reads it.
   */
  private lateinit var placeholder: Placeholder
  init {
    toolbar.component.border = BorderFactory.createEmptyBorder()
    // Recomputed whenever filter.condition changes, which then enables or disables the value field
    // through afterChange in createPanel.
    isEnterValueTextFieldEnabled.dependsOn(filter.condition) {
      isNotNullRelatedFilterCondition()
    }
    // If the initial condition is, for example, IS_NONE, any stored value is cleared, so the
    // resulting expression carries an empty value.
    if (!isEnterValueTextFieldEnabled.get()) {
      filter.filterValue.set("")
    }
  }

  fun createPanel(): DialogPanel {
    val gridHelper = GridHelper.get(grid)
    val panel = panel {
      row {
        // This empty resizable label takes the spare width and pushes the following cells to the
        // right.
        label("").resizableColumn()
        cell(firstPanel)
          .customize(UnscaledGaps(top = 0, left = firstPanelLeftGap, bottom = 0, right = IntelliJSpacingConfiguration().horizontalSmallGap))
          .align(AlignX.LEFT)
        // Icons are looked up by name, so the first column with a matching name supplies the icon.
        // A name with no matching column is shown as plain text.
        comboBox(columns.map { it.name }, listCellRenderer {
          val gridColumn = columns.firstOrNull { it.name == value }
          if (gridColumn == null) {
            text(value)
            return@listCellRenderer
          }
          gridHelper.getColumnIcon(grid, gridColumn, true)?.let { icon(it) }
          text(value)
        })
          .bindItem(filter.columnName)
          .gap(RightGap.SMALL)
          .align(AlignX.RIGHT)
          .onChanged {
            val newColumn = it.item
            // Each column change replaces the condition combo box with one built for the new
            // column's type; the new box is still bound to filter.condition.
            placeholder.setComponent(createComboboxWithConditionsBasedOnColumnType(this, newColumn))
          }
          .applyToComponent {
            selectedItem = filter.columnName
          }
        placeholder = placeholder()
        // The first condition combo box is built for the column selected in the initial
        // expression.
        placeholder.setComponent(createComboboxWithConditionsBasedOnColumnType(this, filter.columnName.get()))
        val filterValueCell = textField()
          .bindText(filter.filterValue)
          .columns(24)
          .gap(RightGap.SMALL)
          .align(AlignX.RIGHT)

        filterValueCell.component.emptyText.text = DSTableBundle.message("ds.TableFiltering.FilterView.panel.text.field")
        // The enabled state is set once here and then follows the property on every change.
        filterValueCell.component.isEnabled = isEnterValueTextFieldEnabled.get()
        isEnterValueTextFieldEnabled.afterChange { isEnterValueTextFieldEnabled ->
          filterValueCell.component.isEnabled = isEnterValueTextFieldEnabled
        }

        cell(toolbar.component)
          .gap(RightGap.SMALL)
          .align(AlignX.RIGHT)
      }
    }
    // The toolbar's actions take this panel as their target component.
    toolbar.targetComponent = panel
    return panel
  }

  fun getFilterSingleExpression(): FilterExpression.SingleExpression {
    return filter.toFilterSingleExpression()
  }

  /**
   * The new combo box is added to the given row. Callers put it into the placeholder, so it takes
   * the placeholder's position in the row.
   */
  private fun createComboboxWithConditionsBasedOnColumnType(row: Row, newColumn: String): ComboBox<FilterComparisonType> {
    val gridHelper = GridHelper.get(grid) as? DSGridHelper
    // The full comparisonTypes list is used when the grid helper is not a DSGridHelper or when it
    // returns null. Otherwise the helper picks the types for the column, which may be null if no
    // column has that name.
    val typeSpecificComparisonTypes = gridHelper?.getFilterComparisonTypeBasedOnColumnType(columns.firstOrNull { it.name == newColumn }, comparisonTypes) ?: comparisonTypes
    return row.comboBox(typeSpecificComparisonTypes, SimpleListCellRenderer.create("") { it?.displayName })
      .bindItem(filter.condition)
      .gap(RightGap.SMALL)
      .align(AlignX.RIGHT)
      .applyToComponent {
        selectedItem = filter.condition
      }
      .component
  }

  private fun isNotNullRelatedFilterCondition(): Boolean {
    // Returns false only for the four conditions below; for example, IS_NAN gives false and
    // disables the value field.
    return !NULL_RELATED_FILTER_CONDITIONS.contains(filter.condition.get())
  }

  companion object {
    /**
     * These conditions test the cell itself, so they take no filter value.
     */
    private val NULL_RELATED_FILTER_CONDITIONS = listOf(
      FilterComparisonType.IS_NONE,
      FilterComparisonType.IS_NOT_NONE,
      FilterComparisonType.IS_NAN,
      FilterComparisonType.IS_NOT_NAN,
    )
  }
}
