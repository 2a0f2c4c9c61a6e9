// Stand-in for the host platform's tool window decorator: marks components its background update must skip.
package com.intellij.toolWindow

import javax.swing.JComponent

class InternalDecoratorImpl {
  companion object {
    const val NO_BACKGROUND_UPDATE_KEY: String = "InternalDecorator.noBackgroundUpdate"

    @JvmStatic
    fun preventRecursiveBackgroundUpdateOnToolwindow(component: JComponent) {
      component.putClientProperty(NO_BACKGROUND_UPDATE_KEY, true)
    }
  }
}
