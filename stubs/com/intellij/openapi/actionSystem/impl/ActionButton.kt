// Stand-in for the host platform's toolbar button keys.
package com.intellij.openapi.actionSystem.impl

import com.intellij.ide.HelpTooltip
import com.intellij.openapi.util.Key

object ActionButton {
  @JvmField
  val CUSTOM_HELP_TOOLTIP: Key<HelpTooltip> = Key.create("CUSTOM_HELP_TOOLTIP")
}
