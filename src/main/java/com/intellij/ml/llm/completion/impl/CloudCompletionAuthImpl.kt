package com.intellij.ml.llm.completion.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.LicensingFacade

/** Sign-in to the AI service, which the host's licence gives. */
object CloudCompletionAuthImpl {
  /** Requests go to the staging service. */
  val isStaging: Boolean get() = Registry.`is`("completion.cloud.staging", false)

  /**
   * Signed in exactly when the host gives licensing data.
   */
  fun isAuthenticated(): Boolean = LicensingFacade.getInstance() != null

  /** The AI assistant may work in [project]: its user is signed in. */
  fun isAssistantAllowed(project: Project): Boolean = isAuthenticated()
}
