/*
 * Customizes plugin installation for the plugin with id AiPluginCoreConstants.LLM_PLUGIN_ID: on a
 * fresh Marketplace install it supplies a transparent panel showing terms-of-service text, and
 * before a fresh install, but not an update, it has AiAutoEnableManager store the
 * AI-activation-needed property.
 */
package com.intellij.llmInstaller.impl

import com.intellij.ide.plugins.newui.PluginInstallationCustomization
import com.intellij.llmInstaller.AiAutoEnableManager
import com.intellij.llmInstaller.LLMInstallerBundle
import com.intellij.llmInstaller.api.AiPluginCoreConstants
import com.intellij.openapi.extensions.PluginId
import com.intellij.ui.dsl.builder.DslComponentProperty
import com.intellij.ui.dsl.builder.VerticalComponentGap
import com.intellij.ui.dsl.builder.panel
import javax.swing.JComponent
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
internal open class AIAssistantInstallationCustomization : PluginInstallationCustomization {
  override val pluginId: PluginId
    get() = AiPluginCoreConstants.LLM_PLUGIN_ID
  override val priority: Int
    get() = -1

  override fun createLicensePanel(isMarketplace: Boolean, update: Boolean): JComponent? {
    // No panel is returned for non-Marketplace installs or for updates, so the terms text appears
    // only on a first Marketplace install.
    if (!isMarketplace || update) {
      return null
    }

    val licensePanel = panel {
      row {
        text(LLMInstallerBundle.message("plugin.install.llm.tos", AiPluginCoreConstants.termsOfServiceUrl))
          .applyToComponent {
            putClientProperty(DslComponentProperty.VERTICAL_COMPONENT_GAP, VerticalComponentGap.NONE)
          }
      }
    }
    licensePanel.isOpaque = false
    return licensePanel
  }

  override fun beforeInstallOrUpdate(update: Boolean) {
    if (!update) {
      // Only first installs store the property; updates leave it untouched.
      AiAutoEnableManager.storeAiActivationNeededProperty()
    }
  }
}
