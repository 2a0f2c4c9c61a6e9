/*
 * Registers the tables' right-toolbar action group for toolbar customization, so users can edit it
 * under a localized name.
 */
package com.intellij.scientific.tables.panel

import com.intellij.ide.ui.customization.CustomizableActionGroupProvider
import com.intellij.scientific.tables.DSTableBundle

class ToolbarCustomizableProvider : CustomizableActionGroupProvider() {
  override fun registerGroups(registrar: CustomizableActionGroupRegistrar) {
    // The first argument is the group id, and the second is its display name from DSTableBundle.
    registrar.addCustomizableActionGroup("PY.Tables.Right.Toolbar.Customize.Actions.Group",
      DSTableBundle.message("group.PY.Tables.Right.Toolbar.Customize.Actions.Group.text"))
  }
}
