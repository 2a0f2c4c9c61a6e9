// Stand-in for the host platform's popup menus: a Swing JPopupMenu of an action group's actions.
package com.intellij.openapi.ui

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import java.awt.Component
import java.awt.GraphicsEnvironment
import javax.swing.JMenuItem
import javax.swing.JPopupMenu

object JBPopupMenu {
  /** Shows the actions of [group] below [component]; without a display nothing is shown. */
  @JvmStatic
  fun showBelow(component: Component, place: String, group: ActionGroup) {
    if (GraphicsEnvironment.isHeadless()) return
    val menu = JPopupMenu()
    for (action in group.getChildren(null)) {
      menu.add(JMenuItem(action.templatePresentation.text).apply {
        addActionListener {
          action.actionPerformed(AnActionEvent(DataContext.EMPTY_CONTEXT, action.templatePresentation.clone(), place))
        }
      })
    }
    menu.show(component, 0, component.height)
  }
}
