// Stand-in for the data wrangler plug-in's extension for AI commands offered on a data frame.
package com.intellij.dataWrangler.llm

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import javax.swing.Icon

interface AICommandAction {
  val name: String
  val icon: Icon

  fun isAvailable(project: Project): Boolean

  fun perform(actionEvent: AnActionEvent)

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<AICommandAction> = ExtensionPointName("com.intellij.dataWrangler.aiCommandAction")
  }
}
