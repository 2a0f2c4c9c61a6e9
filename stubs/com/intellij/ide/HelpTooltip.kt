// Stand-in for the host platform's rich tooltip: a description shown on hover.
package com.intellij.ide

class HelpTooltip {
  var description: String? = null
    private set

  fun setDescription(description: String): HelpTooltip = apply { this.description = description }
}
