// Stand-in for the host platform's tool windows with a gear menu.
package com.intellij.openapi.wm.ex

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.wm.ToolWindow

interface ToolWindowEx : ToolWindow {
  fun setAdditionalGearActions(group: ActionGroup?)
}
