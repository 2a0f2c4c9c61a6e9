/*
 * Logs four counter events of the notebook AI promotion: its first display, its expiry without a
 * click, a click, and the assistant plug-in being installed. Each log method records its event
 * with no data fields.
 */
package com.intellij.llmInstaller.jupyter

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector

/**
 * Usage events of the notebook AI promotion.
 */
internal object LLMJupyterPromotionStatistics : CounterUsagesCollector() {
  /**
   * The second argument is the group version; every event below is registered in this group.
   */
  private val GROUP = EventLogGroup("llm.jupyter.promotion", 1)
  private val FIRST_SHOWN = GROUP.registerEvent("first.shown")
  private val EXPIRED_WITHOUT_CLICK = GROUP.registerEvent("expired.without.click")
  private val CLICKED = GROUP.registerEvent("clicked")
  private val AIA_PLUGIN_INSTALLED = GROUP.registerEvent("aia.plugin.installed")

  override fun getGroup(): EventLogGroup = GROUP

  fun logFirstShown() = FIRST_SHOWN.log()

  fun logExpiredWithoutClick() = EXPIRED_WITHOUT_CLICK.log()

  fun logClicked() = CLICKED.log()

  fun logAiaPluginInstalled() = AIA_PLUGIN_INSTALLED.log()
}
