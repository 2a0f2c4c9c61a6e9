/*
 * Builds the hub popup content shown while the AI assistant is not installed: an enable button, an
 * installation outcome row, two alternative descriptions, a terms comment and the supplied action
 * group. The panel builder runs as a property initializer and fills the lateinit fields, so it
 * runs before the init block, which calls the base setup, asks the manager to refresh and starts
 * description tracking. The installer's state drives the button and the outcome row. The manager's
 * activation flag picks which description is visible.
 */
package com.intellij.llmInstaller.ui.hub.states

import com.intellij.icons.AllIcons
import com.intellij.llmInstaller.LLMInstallerBundle
import com.intellij.llmInstaller.PluginInstallationState
import com.intellij.llmInstaller.UnifiedAIPluginsInstaller
import com.intellij.llmInstaller.api.AiPluginCoreConstants
import com.intellij.llmInstaller.ui.visibleWhileShowingIf
import com.intellij.llmInstaller.ui.hub.AIHubNotInstalledManager
import com.intellij.llmInstaller.ui.promo2.isJunieAvailable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.Disposer
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.AlignY
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.DslComponentProperty
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.RowsRange
import com.intellij.ui.dsl.builder.VerticalComponentGap
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.ui.popup.WizardPopup
import com.intellij.util.ui.launchOnShow

import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JEditorPane

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flatMapLatest

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class AIHubNotInstalled(
  project: Project,
  internal val popup: WizardPopup,
  private val enableAction: Runnable,
  private val actionGroupContent: JComponent,
) : AIHubBase() {

  private val content: DialogPanel = panel {
    titleWithIcon(this)

    // The same label is also passed as an argument to the terms comment message below.
    val res = LLMInstallerBundle.message("ai.hub.enable.button")
    // Shared with ErrorResultCollector: null hides both icons, false shows the error icon and true
    // shows the checkmark.
    val isRestart = MutableStateFlow<Boolean?>(null)

    row {
      enableButton = hubDefaultButton(this, res) {
        Disposer.dispose(popup)
        enableAction.run()
      }.visibleWhileShowingIf("AiHub.enable.button", UnifiedAIPluginsInstaller.getInstance().assistantInstallationResult) {
        // The button stays visible only while installation has not started, and any later state
        // hides it.
        return@visibleWhileShowingIf it is PluginInstallationState.NotStarted
      }.component as JButton
    }.bottomGap(BottomGap.NONE)

    row {
      val errorIcon = AllIcons.General.Error
      icon(errorIcon).align(AlignY.TOP).visibleWhileShowingIf("AiHub.error", isRestart) {
        return@visibleWhileShowingIf it == false
      }

      val checkIcon = AllIcons.General.GreenCheckmark
      icon(checkIcon).visibleWhileShowingIf("AiHub.check", isRestart) {
        return@visibleWhileShowingIf it == true
      }

      // Shows the outcome of an installation once it has started
      errorText = (text("").component as JEditorPane).apply {
        // While the pane is showing, the result flow of each InProgress state is collected.
        // flatMapLatest stops collecting the older result flow when a newer InProgress state
        // arrives.
        launchOnShow("AIHubNotInstalled.error") {
          UnifiedAIPluginsInstaller.getInstance().assistantInstallationResult
            .filterIsInstance<PluginInstallationState.InProgress>()
            .flatMapLatest { it.result }
            .collect(ErrorResultCollector(isRestart, this@apply))
        }
      }
    }.bottomGap(BottomGap.SMALL)

    // Each branch builds both ranges, and updateDescription later shows exactly one of them.
    if (isJunieAvailable()) {
      freeAvailableDescription = singleDescription(LLMInstallerBundle.message("ai.hub.not.installed.free.and.junie.description"))
      commonDescription = singleDescription(LLMInstallerBundle.message("ai.hub.not.installed.no.free.and.junie.description"))
    } else {
      freeAvailableDescription = singleDescription(LLMInstallerBundle.message("ai.hub.not.installed.free.and.no.junie.description"))
      commonDescription = singleDescription(LLMInstallerBundle.message("ai.hub.not.installed.no.free.and.no.junie.description"))
    }

    row {
      comment(LLMInstallerBundle.message("ai.hub.not.installed.tos.comment", res, AiPluginCoreConstants.termsOfServiceUrl))
    }

    separator()

    row {
      cell(actionGroupContent).align(AlignX.FILL).applyToComponent {
        putClientProperty(DslComponentProperty.VERTICAL_COMPONENT_GAP, VerticalComponentGap.NONE)
      }
    }
  }

  override fun getContent(): JComponent = content

  /**
   * enableButton is assigned by the panel builder, which runs in the content initializer before
   * this can be called.
   */
  override fun getPreferableFocusComponent(): JComponent = enableButton

  private lateinit var enableButton: JButton

  private lateinit var errorText: JEditorPane
  private lateinit var freeAvailableDescription: RowsRange
  private lateinit var commonDescription: RowsRange

  init {
    setupContentUI()
    AIHubNotInstalledManager.getInstance().update()
    listenDescription()
  }

  private fun listenDescription() {
    // Applies the current value at once, so the right description is set before the panel is first
    // displayed. The collector below then follows changes only while actionGroupContent is
    // showing.
    updateDescription(AIHubNotInstalledManager.getInstance().aifActivationAvailable.value)
    actionGroupContent.launchOnShow("AIHubNotInstalled.description") {
      AIHubNotInstalledManager.getInstance().aifActivationAvailable.collect {
        updateDescription(it)
      }
    }
  }

  internal fun updateDescription(aifActivationAvailable: Boolean) {
    freeAvailableDescription.visible(aifActivationAvailable)
    commonDescription.visible(!aifActivationAvailable)
  }

  /**
   * Splits on <br> and gives each piece its own padded text row, so "A<br>B" yields a two-row
   * range that is shown or hidden as one.
   */
  private fun Panel.singleDescription(description: String): RowsRange {
    val description = description.split("<br>")
    return rowsRange {
      description.forEach {
        row {
          text(it).customize(UnscaledGaps(2, 6, 2))
        }
      }
    }
  }
}
