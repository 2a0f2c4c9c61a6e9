/*
 * Side tab for next-edit trigger diagnostics whose component is an empty UI DSL panel and whose
 * isEnabled starts false.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.info

import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.SideTabs
import com.intellij.openapi.Disposable
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.util.NlsSafe
import com.intellij.ui.dsl.builder.panel
import javax.swing.JComponent

internal class NextEditTriggerPanel(
  @NlsSafe override var title: String,
  private val disposable: Disposable
) : SideTabs.TabComponent {

  override val isEnabled = AtomicProperty(false)

  override val component: JComponent = panel {

  }
}
