// Stand-in for the host platform's toolbar customization: groups the user may edit, and the groups as edited (unedited here).
package com.intellij.ide.ui.customization

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction

abstract class CustomizableActionGroupProvider {
  abstract fun registerGroups(registrar: CustomizableActionGroupRegistrar)

  interface CustomizableActionGroupRegistrar {
    fun addCustomizableActionGroup(groupId: String, groupTitle: String)
  }
}

class CustomActionsSchema private constructor() {
  fun getCorrectedAction(id: String): AnAction? = ActionManager.getInstance().getAction(id)

  companion object {
    private val INSTANCE = CustomActionsSchema()

    @JvmStatic
    fun getInstance(): CustomActionsSchema = INSTANCE
  }
}
