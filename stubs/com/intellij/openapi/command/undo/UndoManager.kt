// Stand-in for the host platform's undo: the undoable actions of each command, taken back command by command.
package com.intellij.openapi.command.undo

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project

interface UndoableAction {
  fun undo()
  fun redo()
}

abstract class BasicUndoableAction(vararg val documents: Document?) : UndoableAction

@Service(Service.Level.PROJECT)
class UndoManager(private val project: Project) {
  private val done = ArrayDeque<List<UndoableAction>>()
  private var current: MutableList<UndoableAction>? = null
  private var depth = 0
  private var undoing = false

  /** Steps registered while an undo runs are part of taking back, not new steps. */
  fun undoableActionPerformed(action: UndoableAction) {
    if (undoing) return
    current?.add(action) ?: done.addLast(listOf(action))
  }

  fun isUndoAvailable(): Boolean = done.isNotEmpty()

  /** Takes back the last command's actions, newest first. */
  fun undo() {
    undoing = true
    try {
      done.removeLastOrNull()?.asReversed()?.forEach { it.undo() }
    }
    finally {
      undoing = false
    }
  }

  /**
   * The name is dropped here; the host shows it in its Undo action text.
   */
  internal fun startCommand(name: String?) {
    if (depth++ == 0) current = mutableListOf()
  }

  internal fun finishCommand() {
    if (--depth == 0) {
      current?.takeIf { it.isNotEmpty() }?.let { done.addLast(it) }
      current = null
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): UndoManager = project.service()
  }
}
