/*
 * Defines the extension point through which each source of shared indexes adds rows to the Shared
 * Indexes settings page, and the contribution for the public pre-built indexes. That contribution
 * reads the remembered decisions for each kind from the application-wide consent store and binds a
 * check box to each one. Ticking a box writes ALLOWED and unticking it writes DENIED.
 */
package com.intellij.indexing.shared.download

import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.bindSelected

enum class SharedIndexConfigurableMode { PreBuilt, CustomBuilt }

/**
 * A part of the Shared Indexes settings page, contributed per source of shared indexes.
 */
interface SharedIndexSuggesterConfigurable {
  val mode: SharedIndexConfigurableMode

  fun isAvailableFor(project: Project): Boolean

  fun buildSettingsPanel(disposable: Disposable, project: Project, panel: Panel)

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<SharedIndexSuggesterConfigurable> =
      ExtensionPointName("com.intellij.indexing.shared.suggesterConfigurable")
  }
}

/**
 * The download choices for the public pre-built indexes: one check box per remembered decision.
 */
internal class PublicSharedIndexSuggesterConfigurable : SharedIndexSuggesterConfigurable {
  override val mode: SharedIndexConfigurableMode
    get() = SharedIndexConfigurableMode.PreBuilt

  override fun isAvailableFor(project: Project): Boolean = true

  override fun buildSettingsPanel(disposable: Disposable, project: Project, panel: Panel) {
    val store = service<SharedIndexDownloadConsentStore>()
    for (kind in listOf("jdk", "project")) {
      // A suggestion built only to reuse its kind label; its URL and name play no part.
      val kindText = SharedIndexSuggestion(kind, "", "").sharedIndexConsentNotificationKindPresentableText
      // A kind with no stored decisions adds no rows.
      for (key in store.loadAllDecisions(kind)) {
        panel.row {
          // The getter passes no project and shows the box ticked only for ALLOWED, so DENIED and
          // UNKNOWN both show unticked.
          checkBox(SharedIndexesBundle.message("configuration.checkbox.download", kindText, key.url))
            .bindSelected({ store.decisionFor(key, null) == IndexDownloadConsentDecision.ALLOWED },
                          { store.setDecisionFor(key, if (it) IndexDownloadConsentDecision.ALLOWED else IndexDownloadConsentDecision.DENIED) })
        }
      }
    }
  }
}
