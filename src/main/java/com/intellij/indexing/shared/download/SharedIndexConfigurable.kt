/*
 * Builds a settings page from the suggester extensions available for the project. Pre-built
 * suggesters are placed in a titled group with an explanatory text, and custom-built ones follow
 * outside any group. Applying changes asks the download service to rescan the project, but only if
 * something was modified.
 */
package com.intellij.indexing.shared.download

import com.intellij.codeWithMe.ClientId
import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.BaseExtensionPointName
import com.intellij.openapi.options.BoundConfigurable
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.panel

internal class SharedIndexConfigurable(val project: Project)
  : BoundConfigurable(SharedIndexesBundle.message("configuration.displayName"),
                      "shared-indexes-settings"), Configurable.VariableProjectAppLevel, Configurable.WithEpDependencies {

  /**
   * Declaring the extension point as a dependency ties this page to the set of registered
   * suggesters.
   */
  override fun getDependencies(): Collection<BaseExtensionPointName<*>> {
    return mutableListOf(SharedIndexSuggesterConfigurable.EP_NAME)
  }

  /**
   * Returning false marks the page as application-level even though it is created with a project.
   */
  override fun isProjectLevel(): Boolean {
    return false
  }

  override fun createPanel(): DialogPanel {
    // groupBy builds a map with no entry for absent modes, so a mode with no available suggester
    // adds nothing, not even its group title.
    val newSuggestions = SharedIndexSuggesterConfigurable.EP_NAME.extensionList
      .filter { it.isAvailableFor(project) }
      .groupBy { it.mode }

    return panel {
      newSuggestions[SharedIndexConfigurableMode.PreBuilt]?.let { suggestions ->
        group(SharedIndexesBundle.message("configuration.title.public.shared.indexes")) {
          row {
            text(SharedIndexesBundle.message("configuration.text.public.about.comment"))
          }
          suggestions.forEach {
            buildSettingsPanel(it)
          }
        }
      }
      newSuggestions[SharedIndexConfigurableMode.CustomBuilt]?.let { suggestions ->
        suggestions.forEach {
          buildSettingsPanel(it)
        }
      }
    }
  }

  private fun Panel.buildSettingsPanel(it: SharedIndexSuggesterConfigurable) {
    // Each suggester gets the page's disposable, the project and the current panel builder to add
    // its own rows.
    it.buildSettingsPanel(disposable!!, project, this)
  }

  override fun apply() {
    // isModified is read before super.apply() because applying copies the UI values into the bound
    // properties, after which the page no longer reports changes.
    val wasModified = isModified

    super.apply()

    if (wasModified) {
      // A missing download service fails with its class loader and client id in the message
      // instead of skipping the rescan.
      SharedIndexDownloadService::class.java.let { serviceClass ->
        ApplicationManager.getApplication().getService(serviceClass)
                 ?: throw RuntimeException("Cannot find service ${serviceClass.name} (classloader=${serviceClass.classLoader}, client=${ClientId.currentOrNull})")
      }.rescanNow(project)
    }
  }
}
