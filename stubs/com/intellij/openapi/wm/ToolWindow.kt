// Stand-in for the host platform's tool windows: a frame area whose contents come from a factory.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import com.intellij.ui.content.ContentManager
import javax.swing.JComponent

interface ToolWindowFactory {
  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
  fun init(toolWindow: ToolWindow) = Unit
  suspend fun isApplicableAsync(project: Project): Boolean = true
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

  /**
   * Ignored here; the platform shows the icon on the stripe button.
   */
  fun setIcon(icon: javax.swing.Icon) {}

  /** Whether the window hides when its last tab closes. */
  fun setToHideOnEmptyContent(hideOnEmpty: Boolean) {}

  companion object {
    @JvmField
    val SHOW_CONTENT_ICON: com.intellij.openapi.util.Key<Boolean> = com.intellij.openapi.util.Key.create("ContentIcon")
  }
}

enum class ToolWindowAnchor { TOP, LEFT, BOTTOM, RIGHT }

/** A tool window registered from code rather than from plugin.xml. */
class RegisterToolWindowTask(
  val id: String,
  val anchor: ToolWindowAnchor = ToolWindowAnchor.BOTTOM,
  val stripeTitle: java.util.function.Supplier<String>? = null,
  val factory: ToolWindowFactory? = null
)

abstract class ToolWindowManager {
  abstract fun getToolWindow(id: String?): ToolWindow?
  abstract val toolWindowIds: Array<String>

  abstract fun registerToolWindow(task: RegisterToolWindowTask): ToolWindow

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ToolWindowManager = project.getService(ToolWindowManager::class.java)!!
  }
}
