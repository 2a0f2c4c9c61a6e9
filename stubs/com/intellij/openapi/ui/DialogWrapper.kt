// Stand-in for the host platform's dialogs: a Swing JDialog around the center panel; without a display it is not shown.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.GraphicsEnvironment
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel

abstract class DialogWrapper(project: Project?, canBeParent: Boolean = true) {
  constructor(canBeParent: Boolean) : this(null, canBeParent)

  var title: String = ""
  var isModal: Boolean = true
  var isResizable: Boolean = true
  var exitCode: Int = CANCEL_EXIT_CODE
    private set
  private var doNotAskOption: DoNotAskOption? = null
  private var okText: String = "OK"
  private var centerPanel: JComponent? = null

  /** The dialog's disposable: disposed when the dialog closes. */
  val disposable: com.intellij.openapi.Disposable = com.intellij.openapi.Disposable { }

  protected abstract fun createCenterPanel(): JComponent?

  /** Closes the dialog with the OK exit code. */
  val okAction: Action = object : AbstractAction("OK") {
    override fun actionPerformed(e: ActionEvent?) {
      exitCode = OK_EXIT_CODE
      window?.dispose()
    }
  }

  private var window: JDialog? = null

  /** The buttons at the bottom. */
  protected open fun createActions(): Array<Action> = arrayOf(okAction)

  protected fun init() {
    centerPanel = createCenterPanel()
  }

  protected fun setOKButtonText(text: String) {
    okText = text
  }

  protected fun setDoNotAskOption(option: DoNotAskOption?) {
    doNotAskOption = option
  }

  /** Shows the dialog; without a display nothing is shown and the dialog counts as cancelled. */
  fun show() {
    if (GraphicsEnvironment.isHeadless()) {
      com.intellij.openapi.util.Disposer.dispose(disposable)
      return
    }
    val dialog = JDialog(null as java.awt.Frame?, title, isModal)
    window = dialog
    okAction.putValue(Action.NAME, okText)
    val checkBox = doNotAskOption?.let { JCheckBox(it.doNotShowMessage) }
    val buttons = JPanel().apply {
      checkBox?.let { add(it) }
      createActions().forEach { add(JButton(it)) }
    }
    dialog.contentPane.add(centerPanel ?: JPanel(), BorderLayout.CENTER)
    dialog.contentPane.add(buttons, BorderLayout.SOUTH)
    dialog.isResizable = isResizable
    dialog.pack()
    dialog.setLocationRelativeTo(null)
    dialog.defaultCloseOperation = JDialog.DISPOSE_ON_CLOSE
    dialog.addWindowListener(object : java.awt.event.WindowAdapter() {
      override fun windowClosed(e: java.awt.event.WindowEvent?) {
        if (checkBox != null) doNotAskOption?.rememberChoice(checkBox.isSelected, exitCode)
        com.intellij.openapi.util.Disposer.dispose(disposable)
      }
    })
    dialog.isVisible = true
  }

  companion object {
    const val OK_EXIT_CODE: Int = 0
    const val CANCEL_EXIT_CODE: Int = 1
  }
}

/** The "do not ask again" check box of a dialog. */
interface DoNotAskOption {
  val doNotShowMessage: String get() = "Do not ask again"

  fun rememberChoice(isSelected: Boolean, exitCode: Int)

  abstract class Adapter : DoNotAskOption
}
