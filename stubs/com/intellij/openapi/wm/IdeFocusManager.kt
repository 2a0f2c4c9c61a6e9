// Stand-in for the host platform's focus manager: focus goes to the Swing component asked for.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import java.awt.Component

class IdeFocusManager private constructor() {
  /**
   * forced is ignored in this stub.
   */
  fun requestFocus(component: Component?, forced: Boolean) {
    component?.requestFocusInWindow()
  }

  companion object {
    private val INSTANCE = IdeFocusManager()

    @JvmStatic
    fun getInstance(project: Project?): IdeFocusManager = INSTANCE

    @JvmStatic
    fun findInstance(): IdeFocusManager = INSTANCE

    @JvmStatic
    fun findInstanceByComponent(component: Component): IdeFocusManager = INSTANCE
  }
}
