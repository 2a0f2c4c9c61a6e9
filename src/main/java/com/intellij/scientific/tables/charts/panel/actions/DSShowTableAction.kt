/*
 * A toggle action that hands both its selected check and its state change to DSShowChartAction's
 * static helpers, passing ViewPageType.TABLE.
 */
package com.intellij.scientific.tables.charts.panel.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.scientific.tables.panel.actions.DSShowBaseAction

class DSShowTableAction : DSShowBaseAction() {
  override fun isSelected(e: AnActionEvent): Boolean {
    return DSShowChartAction.isSelected(e, ViewPageType.TABLE)
  }

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    DSShowChartAction.setSelected(e, state, ViewPageType.TABLE)
  }
}
