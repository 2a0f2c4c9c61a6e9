// Stand-in for the host platform's message dialogs: Swing option panes; without a display nothing is entered.
package com.intellij.openapi.ui

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import javax.swing.Icon
import javax.swing.JOptionPane

object Messages {
  @JvmStatic
  fun showInputDialog(project: Project?, message: String?, title: String?, icon: Icon?, initialValue: String?, validator: Any?): String? {
    if (ApplicationManager.getApplication().isHeadlessEnvironment) return null
    return JOptionPane.showInputDialog(null, message, title, JOptionPane.QUESTION_MESSAGE, icon, null, initialValue) as String?
  }
}
