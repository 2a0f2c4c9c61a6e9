// Stand-in for the host platform's action manager: the actions and groups that plugin.xml registers.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.components.service

abstract class ActionManager {
  abstract fun getAction(actionId: String): AnAction?
  abstract fun getId(action: AnAction): String?
  abstract fun registerAction(actionId: String, action: AnAction)
  abstract fun unregisterAction(actionId: String)
  abstract fun getActionIdList(prefix: String): List<String>

  fun createActionToolbar(place: String, group: ActionGroup, horizontal: Boolean): ActionToolbar = ActionToolbar(place, group, horizontal)

  companion object {
    @JvmStatic
    fun getInstance(): ActionManager = service()
  }
}
