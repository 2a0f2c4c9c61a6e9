package com.intellij.llmInstaller

import com.intellij.ide.util.PropertiesComponent

/**
 * Remembers that the AI plug-ins were just installed, so they are activated once the IDE has restarted.
 */
object AiAutoEnableManager {
  const val AI_ACTIVATION_NEEDED_PROPERTY: String = "llm.installer.ai.activation.needed"

  fun storeAiActivationNeededProperty() {
    // PropertiesComponent keeps it application-wide, so it survives the restart.
    PropertiesComponent.getInstance().setValue(AI_ACTIVATION_NEEDED_PROPERTY, true)
  }
}
