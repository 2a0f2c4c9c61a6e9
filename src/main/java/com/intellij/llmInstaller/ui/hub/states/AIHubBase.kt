/*
 * Base for the hub popup's states: a subclass supplies the content and the component to focus, and
 * uses the protected helpers to add the common title row and a default-styled button, then
 * prepares its content for display with setupContentUI.
 */
package com.intellij.llmInstaller.ui.hub.states

import com.intellij.llmInstaller.LLMIcons
import com.intellij.llmInstaller.LLMInstallerBundle
import com.intellij.llmInstaller.ui.applyMinimumToolWindowContentWidth
import com.intellij.llmInstaller.ui.defaultStyle
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.Row
import javax.swing.JButton
import javax.swing.JComponent

/**
 * One state of the AI hub popup: its content and the component to focus when the popup opens.
 */
abstract class AIHubBase {
  abstract fun getContent(): JComponent

  abstract fun getPreferableFocusComponent(): JComponent

  protected fun titleWithIcon(panel: Panel) {
    panel.row {
      icon(LLMIcons.AiAssistant).gap(RightGap.SMALL)
      label(LLMInstallerBundle.message("ai.hub.title")).bold()
    }
  }

  protected fun hubDefaultButton(row: Row, text: String, action: () -> Unit): Cell<JButton> =
    row.button(text) { action() }.defaultStyle()

  /**
   * This calls getContent twice, so if a subclass builds a new component on each call, the width
   * and the transparency are applied to different components; the minimum width is applied only
   * when the content is a DialogPanel.
   */
  protected fun setupContentUI() {
    (getContent() as? DialogPanel)?.applyMinimumToolWindowContentWidth()
    getContent().isOpaque = false
  }
}
