// Stand-in for the host platform's Swing helpers: parents, windows, scroll panes, the "new UI" switch, later-if-alive.
package com.intellij.ui

import com.intellij.openapi.project.Project
import java.awt.Component
import java.awt.Container
import java.awt.Window
import javax.swing.JScrollPane
import javax.swing.SwingUtilities

object ComponentUtil {
  @JvmStatic
  fun <T> getParentOfType(cls: Class<out T>, c: Component?): T? {
    var current = c
    while (current != null) {
      if (cls.isInstance(current)) @Suppress("UNCHECKED_CAST") return current as T
      current = current.parent
    }
    return null
  }

  @JvmStatic
  fun getWindow(c: Component?): Window? = c?.let { it as? Window ?: SwingUtilities.getWindowAncestor(it) }

  @JvmStatic
  fun getScrollPane(c: Component?): JScrollPane? = getParentOfType(JScrollPane::class.java, c)

  @JvmStatic
  fun <T : Component> findComponentsOfType(parent: Component?, cls: Class<T>): List<T> {
    val result = ArrayList<T>()
    fun walk(c: Component) {
      if (cls.isInstance(c)) result.add(cls.cast(c))
      if (c is Container) c.components.forEach(::walk)
    }
    parent?.let(::walk)
    return result
  }
}

object ExperimentalUI {
  /**
   * Always true here; the platform follows the user's UI setting.
   */
  @JvmStatic
  fun isNewUI(): Boolean = true
}

object AppUIUtil {
  @JvmStatic
  fun invokeLaterIfProjectAlive(project: Project, runnable: () -> Unit) {
    SwingUtilities.invokeLater { if (!project.isDisposed) runnable() }
  }
}

/** Ancestor listener with empty handlers. */
abstract class AncestorListenerAdapter : javax.swing.event.AncestorListener {
  override fun ancestorAdded(event: javax.swing.event.AncestorEvent) {}
  override fun ancestorRemoved(event: javax.swing.event.AncestorEvent) {}
  override fun ancestorMoved(event: javax.swing.event.AncestorEvent) {}
}
