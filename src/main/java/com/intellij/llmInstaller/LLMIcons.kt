/*
 * Holds icons of the AI installer, each loaded from the plug-in's resources through this object's
 * class loader.
 */
package com.intellij.llmInstaller

import com.intellij.openapi.util.IconLoader
import javax.swing.Icon

object LLMIcons {
  /**
   * JvmField makes the icon a plain static field for Java callers.
   */
  @JvmField
  val AiAssistant: Icon = IconLoader.getIcon("/icons/llmInstaller/aiAssistant.svg", LLMIcons::class.java)

  object Previous {
    @JvmField
    val AiAssistantColored: Icon = IconLoader.getIcon("/icons/llmInstaller/aiAssistantColored.svg", LLMIcons::class.java)
  }
}
