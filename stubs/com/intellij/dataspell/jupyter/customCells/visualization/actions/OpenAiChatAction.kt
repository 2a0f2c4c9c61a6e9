// Stand-in for the notebook visualization cell's extension for the link that opens an AI chat.
package com.intellij.dataspell.jupyter.customCells.visualization.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.extensions.ExtensionPointName
import javax.swing.Icon
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineScope

interface OpenAiChatAction {
  val name: String
  val icon: Icon

  fun perform(anActionEvent: AnActionEvent, scope: CoroutineScope, component: JComponent)

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<OpenAiChatAction> =
      ExtensionPointName("com.intellij.dataspell.jupyter.visualizationCellAiAction")
  }
}
