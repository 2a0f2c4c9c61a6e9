// Stand-in for the host platform's Undo action: takes back the project's last undoable command.
package com.intellij.ide.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.project.DumbAware

class UndoAction : AnAction(), DumbAware {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = e.project?.let { UndoManager.getInstance(it).isUndoAvailable() } == true
  }

  override fun actionPerformed(e: AnActionEvent) {
    UndoManager.getInstance(e.project ?: return).undo()
  }
}
