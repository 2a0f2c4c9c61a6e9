// Stand-in for the host platform's toggle action that works during indexing.
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.ToggleAction

abstract class DumbAwareToggleAction @JvmOverloads constructor(text: String? = null, description: String? = null, icon: javax.swing.Icon? = null)
  : ToggleAction(text, description, icon), DumbAware
