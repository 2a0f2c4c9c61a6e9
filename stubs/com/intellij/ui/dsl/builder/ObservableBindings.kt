// Stand-in for the host platform's UI DSL action buttons.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.ex.ActionUtil
import javax.swing.JButton

/** A button that runs [action], with its icon and its text as tool tip. */
fun Row.actionButton(action: AnAction): Cell<JButton> = cell(JButton(action.templatePresentation.icon).apply {
  // The icon and text are read once. The platform's ActionButton follows later changes to the
  // action's presentation.
  toolTipText = action.templatePresentation.text
  addActionListener { ActionUtil.invokeAction(action, DataContext.EMPTY_CONTEXT, "ActionButton", null, null) }
})
