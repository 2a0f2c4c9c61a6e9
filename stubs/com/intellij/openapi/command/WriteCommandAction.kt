// Stand-in for the host platform's commands: a named write action on the Swing thread, one undo step.
package com.intellij.openapi.command

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WriteCommandAction private constructor(private val project: Project?) {
  private var name: String? = null

  fun withName(name: String?): WriteCommandAction = apply { this.name = name }

  fun <E : Throwable> run(action: () -> Unit) {
    compute<Unit, E>(action)
  }

  fun <T, E : Throwable> compute(action: () -> T): T {
    val undo = project?.let { UndoManager.getInstance(it) }
    return ApplicationManager.getApplication().runWriteAction<T> {
      // The name reaches the undo manager but is not kept, unlike the host, which shows it as the
      // undo step's name.
      undo?.startCommand(name)
      try {
        action()
      }
      finally {
        undo?.finishCommand()
      }
    }
  }

  companion object {
    @JvmStatic
    fun writeCommandAction(project: Project?): WriteCommandAction = WriteCommandAction(project)

    @JvmStatic
    fun runWriteCommandAction(project: Project?, runnable: Runnable) = writeCommandAction(project).run<Throwable> { runnable.run() }
  }
}

suspend fun <T> writeCommandAction(project: Project, commandName: String, action: () -> T): T =
  withContext(Dispatchers.EDT) { WriteCommandAction.writeCommandAction(project).withName(commandName).compute<T, Throwable>(action) }
