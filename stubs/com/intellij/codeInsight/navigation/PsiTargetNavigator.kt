// Stand-in for the host platform's chooser among several navigation targets: a Swing popup menu of their names.
package com.intellij.codeInsight.navigation

import com.intellij.openapi.project.Project
import com.intellij.psi.NavigatablePsiElement
import com.intellij.ui.awt.RelativePoint
import javax.swing.JPopupMenu

class PsiTargetNavigator<T : NavigatablePsiElement>(private val targets: Array<T>) {
  /** One target goes to [processor] at once; several are offered at [point] under [title]. */
  fun navigate(point: RelativePoint, title: String, project: Project, processor: (T) -> Boolean): Boolean {
    targets.singleOrNull()?.let { return processor(it) }
    if (targets.isEmpty() || !point.component.isShowing) return false
    val menu = JPopupMenu(title)
    for (target in targets) menu.add(target.toString()).addActionListener { processor(target) }
    menu.show(point.component, point.point.x, point.point.y)
    return true
  }
}
