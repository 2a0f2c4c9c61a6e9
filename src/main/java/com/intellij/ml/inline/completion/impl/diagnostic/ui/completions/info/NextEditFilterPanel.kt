/*
 * A side tab reporting how long filtering took and why, through two labels bound to properties.
 * Either setter enables the tab, so it appears once any filter information arrives. The setters
 * are independent and may be called in any order.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.info

import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.PANEL_PADDING
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.SideTabs
import com.intellij.openapi.Disposable
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.NlsSafe
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel

class NextEditFilterPanel(
  @NlsSafe override val title: String,
  private val disposable: Disposable
) : SideTabs.TabComponent {
  private val filterTimeLabel = AtomicProperty("")
  private val filterReasonLabel = AtomicProperty("")

  override val isEnabled: AtomicProperty<Boolean> = AtomicProperty(false)

  override val component: DialogPanel = panel {
    row {
      text("").bindText(filterTimeLabel)
    }
    row {
      text("").bindText(filterReasonLabel)
    }
  }.apply { border = PANEL_PADDING }

  /**
   * For example, 35 yields "Filter time: 35ms".
   */
  fun setFilterTime(filterTime: Long) {
    isEnabled.set(true)
    filterTimeLabel.set("Filter time: ${filterTime}ms")
  }

  /**
   * A later call replaces the previous reason rather than adding to it.
   */
  fun setFilterReason(@NlsSafe reason: String) {
    isEnabled.set(true)
    filterReasonLabel.set("Filter reason: $reason")
  }
}
