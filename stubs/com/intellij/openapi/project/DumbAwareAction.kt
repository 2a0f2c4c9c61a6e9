// Stand-in for the host platform's action that may run while indexes are being built.
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import javax.swing.Icon

abstract class DumbAwareAction @JvmOverloads constructor(text: String? = null, description: String? = null, icon: Icon? = null)
  : AnAction(text, description, icon), DumbAware {

  companion object {
    @JvmStatic
    fun create(text: String?, actionPerformed: (AnActionEvent) -> Unit): DumbAwareAction = object : DumbAwareAction(text) {
      override fun actionPerformed(e: AnActionEvent) = actionPerformed(e)
    }

    @JvmStatic
    fun create(actionPerformed: (AnActionEvent) -> Unit): DumbAwareAction = create(null, actionPerformed)
  }
}

