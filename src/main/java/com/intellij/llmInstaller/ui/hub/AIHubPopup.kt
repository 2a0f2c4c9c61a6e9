package com.intellij.llmInstaller.ui.hub

import com.intellij.llmInstaller.UnifiedAIPluginsInstaller
import com.intellij.llmInstaller.ui.hub.states.AIHubBase
import com.intellij.llmInstaller.ui.hub.states.AIHubNotInstalled
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.PopupShowOptionsBuilder
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.popup.WizardPopup
import javax.swing.JComponent
import org.jetbrains.annotations.Nls

/**
 * The AI hub popup: the current hub state above the actions of the "AIHub" group.
 */
class AIHubPopup(project: Project, private val dataContext: DataContext) : WizardPopup(project) {
  /**
   * A hub group with a footer line shown below it.
   */
  interface GroupWithAdText {
    @Nls
    fun getAdText(): String
  }

  companion object {
    const val ACTION_GROUP_ID: String = "AIHub"
  }

  // The AI plug-ins are installed only after a restart, so in a running session the hub always starts in the
  // "not installed" state.
  val hubState: AIHubBase = AIHubNotInstalled(
    project,
    this,
    {
      // The hub opens again at once, so the installation outcome is shown where the button was.
      UnifiedAIPluginsInstaller.getInstance().installPlugins()
      // The new popup gets the same project and data context as this one, so that context must
      // still be usable after this popup has closed.
      AIHubPopup(project, dataContext).show(PopupShowOptionsBuilder())
    },
    createActionGroupContent(),
  )

  /**
   * This block must stay below hubState. Property initializers and init blocks run in textual
   * order, so above it hubState would still be null here.
   */
  init {
    setContent(hubState.getContent())
    setPreferredFocusedComponent(hubState.getPreferableFocusComponent())
  }

  private fun createActionGroupContent(): JComponent {
    // A missing action, or one that is not a group, leaves the list empty rather than failing.
    val group = ActionManager.getInstance().getAction(ACTION_GROUP_ID) as? ActionGroup
    val actions = group?.getChildren(null)?.toList().orEmpty()
    return panel {
      for (action in actions) {
        // Each action is updated with the popup's data context and the group's place, so it can
        // hide or disable itself as it would anywhere else.
        val event = AnActionEvent.createFromAnAction(action, null, ACTION_GROUP_ID, dataContext)
        action.update(event)
        // Hidden actions get no row at all, including their footer line.
        if (!event.presentation.isVisible) continue
        row {
          // A null text still gives a link, with an empty label.
          link(event.presentation.text ?: "") { ActionUtil.invokeAction(action, dataContext, ACTION_GROUP_ID, null, null) }
            .enabled(event.presentation.isEnabled)
        }
        // The footer line goes right below its own group's link.
        if (action is GroupWithAdText) {
          row { comment(action.getAdText()) }
        }
      }
    }
  }
}
