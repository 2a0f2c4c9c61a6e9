/*
 * Provides three on/off view options for the profiler as toggle actions. The compact flame graph
 * view and single-click navigation keep their flag in the application-wide PropertiesComponent
 * under their own key, defaulting to false. Each of these two has a companion isEnabled that other
 * code can call without an action instance. The navigate-to-selected option instead keeps its flag
 * in the call tree state of CommonProfilerUISettings.
 */
package com.intellij.profiler.ui.flamegraph.internal

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareToggleAction
import com.intellij.profiler.CommonProfilerUISettings
import com.intellij.profiler.profilerMessage

/** Draws flame graph frames without the gap between rows. */
class ToggleFlameGraphViewAction : DumbAwareToggleAction(profilerMessage("ui.flamechart.actions.compact.view")) {
  /**
   * Reads the same stored value as isEnabled, so the check mark matches the setting however it was
   * last changed.
   */
  override fun isSelected(e: AnActionEvent): Boolean = isEnabled()

  /**
   * With false passed as the default, PropertiesComponent removes the key when the toggle is
   * turned off. An unset key and an off toggle then read the same through getBoolean(KEY, false).
   */
  override fun setSelected(e: AnActionEvent, state: Boolean) = PropertiesComponent.getInstance().setValue(KEY, state, false)

  /**
   * The update only reads a stored boolean, so it can run on a background thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  companion object {
    /**
     * Reads and writes both use this string, so changing it makes earlier stored choices read as
     * false.
     */
    private const val KEY = "profiler.flamegraph.compact.view"
    fun isEnabled(): Boolean = PropertiesComponent.getInstance().getBoolean(KEY, false)
  }
}

/** Opens the source of a flame graph frame on a single click. */
class ToggleNavigateSingleClickAction : DumbAwareToggleAction(profilerMessage("ui.flamechart.actions.navigate.single.click")) {
  override fun isSelected(e: AnActionEvent): Boolean = isEnabled()

  override fun setSelected(e: AnActionEvent, state: Boolean) = PropertiesComponent.getInstance().setValue(KEY, state, false)

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  companion object {
    private const val KEY = "profiler.flamegraph.navigate.single.click"
    fun isEnabled(): Boolean = PropertiesComponent.getInstance().getBoolean(KEY, false)
  }
}

/** Opens the source of the call picked in a call tree or method list. */
class ToggleNavigateToSelectedAction : DumbAwareToggleAction(profilerMessage("ui.calltree.actions.navigate.to.selected")) {
  /**
   * The flag lives in the settings service rather than PropertiesComponent, so this action has no
   * companion isEnabled.
   */
  override fun isSelected(e: AnActionEvent): Boolean = CommonProfilerUISettings.getInstance().state.callTreeState.navigateToSelected

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    CommonProfilerUISettings.getInstance().state.callTreeState.navigateToSelected = state
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
