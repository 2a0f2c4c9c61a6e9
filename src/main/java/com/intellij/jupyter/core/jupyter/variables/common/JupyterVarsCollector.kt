/*
 * Declares the usage-statistics group of the variable views, with one event for turning inline
 * values on or off and one for switching their display mode. Both events carry the mode, and the
 * setting event also carries the enabled flag.
 */
package com.intellij.jupyter.core.jupyter.variables.common

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.jupyter.core.editor.settings.JupyterShowInlineValuesSettingMode

/** Usage events of the variable views: the inline-values setting and its mode. */
class JupyterVarsCollector : CounterUsagesCollector() {
  override fun getGroup() = GROUP

  companion object {
    /**
     * The second argument is the group version; both events below are registered in this group.
     */
    private val GROUP = EventLogGroup("jupyter.variables", 1)
    private val modeField = EventFields.Enum<JupyterShowInlineValuesSettingMode>("mode")

    val SETTING_CHANGE_EVENT = GROUP.registerEvent("inline.values.setting.changed", EventFields.Boolean("enabled"), modeField)
    val MODE_CHANGE_EVENT = GROUP.registerEvent("inline.values.mode.changed", modeField)
  }
}
