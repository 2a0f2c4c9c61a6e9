// Stand-in for the host platform's message dialogs: Swing option panes; without a display only the answers a test set are given.
package com.intellij.openapi.ui

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentLinkedQueue
import javax.swing.Icon
import javax.swing.JOptionPane

object Messages {
  const val YES: Int = 0
  const val NO: Int = 1

  /** Answers for dialogs shown without a display, taken in order: a String for an input dialog, YES or NO for a question. */
  val testAnswers: ConcurrentLinkedQueue<Any?> = ConcurrentLinkedQueue()

  private val headless: Boolean get() = ApplicationManager.getApplication().isHeadlessEnvironment

  @JvmStatic
  fun showInputDialog(project: Project?, message: String?, title: String?, icon: Icon?, initialValue: String?, validator: Any?): String? {
    // The validator is ignored, unlike the platform, which keeps OK disabled while the input is
    // invalid.
    if (headless) return testAnswers.poll() as String?
    return JOptionPane.showInputDialog(null, message, title, JOptionPane.QUESTION_MESSAGE, icon, null, initialValue) as String?
  }

  @JvmStatic
  fun showInputDialog(message: String?, title: String?, icon: Icon?): String? = showInputDialog(null, message, title, icon, null, null)

  @JvmStatic
  fun showYesNoDialog(message: String?, title: String?, icon: Icon?): Int {
    if (headless) return testAnswers.poll() as Int? ?: NO
    val answer = JOptionPane.showConfirmDialog(null, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, icon)
    return if (answer == JOptionPane.YES_OPTION) YES else NO
  }
}
