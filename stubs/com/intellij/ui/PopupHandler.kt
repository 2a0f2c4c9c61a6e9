// Stand-in for the host platform's popup handler: shows an action group's menu on the popup trigger.
package com.intellij.ui

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent

object PopupHandler {
  @JvmStatic
  fun installPopupMenu(component: JComponent, group: ActionGroup, place: String): MouseAdapter = object : MouseAdapter() {
    override fun mousePressed(e: MouseEvent) = show(e)
    override fun mouseReleased(e: MouseEvent) = show(e)
    private fun show(e: MouseEvent) {
      if (e.isPopupTrigger) ActionManager.getInstance().createActionPopupMenu(place, group).component.show(component, e.x, e.y)
    }
  }.also { component.addMouseListener(it) }
}
