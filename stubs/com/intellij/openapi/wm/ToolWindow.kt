// Stand-in for the host platform's tool windows: a frame area whose contents come from a factory.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import com.intellij.ui.content.ContentManager
import javax.swing.JComponent

interface ToolWindowFactory {
  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
  fun init(toolWindow: ToolWindow) = Unit
  suspend fun isApplicableAsync(project: Project): Boolean = true
  fun shouldBeAvailable(project: Project): Boolean = true
}

interface ToolWindow {
  val id: String
  val project: Project
  val contentManager: ContentManager
  val component: JComponent
  var title: String?
  var stripeTitle: String
  val isVisible: Boolean
  var isAvailable: Boolean
  /** Disposed when the tool window goes: here, with its project. */
  val disposable: com.intellij.openapi.Disposable get() = project

  fun show(runnable: Runnable? = null)
  fun hide(runnable: Runnable? = null)
  fun activate(runnable: Runnable?)
}

abstract class ToolWindowManager {
  abstract fun getToolWindow(id: String?): ToolWindow?
  abstract val toolWindowIds: Array<String>

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ToolWindowManager = project.getService(ToolWindowManager::class.java)!!
  }
}
