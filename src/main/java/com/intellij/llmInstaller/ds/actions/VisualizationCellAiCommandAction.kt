/*
 * Visualization-cell action that opens AI help for Jupyter plots. It runs the Lets-Plot agent when
 * a DSAiActionsManager service exists. Otherwise it shows the AI hub popup centred on the given
 * component. Both branches run in the caller's coroutine scope on the EDT.
 */
package com.intellij.llmInstaller.ds.actions

import com.intellij.dataspell.jupyter.customCells.visualization.actions.OpenAiChatAction
import com.intellij.dataspell.llm.DSAiActionsManager
import com.intellij.llmInstaller.LLMIcons
import com.intellij.llmInstaller.ds.DataSpellLLMInstallerBundle
import com.intellij.llmInstaller.ui.hub.AIHubPopupAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.serviceOrNull
import com.intellij.openapi.ui.popup.PopupShowOptionsBuilder
import com.intellij.ui.awt.AnchoredPoint
import com.intellij.ui.awt.AnchoredPoint.Anchor

import javax.swing.Icon
import javax.swing.JComponent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class VisualizationCellAiCommandAction : OpenAiChatAction {

  override val name: String
    get() = DataSpellLLMInstallerBundle.message("jupyter.visualization.cell.action.link")

  override val icon: Icon
    get() = LLMIcons.Previous.AiAssistantColored

  override fun perform(
    anActionEvent: AnActionEvent,
    scope: CoroutineScope,
    component: JComponent,
  ) {
    // An event without a project exits before anything is launched.
    val project = anActionEvent.project ?: return
    // The service is looked up once, before the launch. The coroutine therefore acts on that
    // result even if the registration changes later.
    val dsService = serviceOrNull<DSAiActionsManager>()
    // The EDT dispatcher is needed because both the agent call and the Swing popup work with UI.
    scope.launch(Dispatchers.EDT) {
      when {
        dsService != null -> dsService.invokeLetsPlotAgent(project)
        else -> {
          // Both the popup's default anchor and its component point are set to CENTER, so the
          // popup is centred on the cell component rather than placed by default rules.
          AIHubPopupAction.showHubPopup(
            anActionEvent,
            PopupShowOptionsBuilder()
              .withDefaultPopupAnchor(Anchor.CENTER)
              .withComponentPoint(
                AnchoredPoint(Anchor.CENTER, component)
              ),
          )
        }
      }
    }
  }
}
