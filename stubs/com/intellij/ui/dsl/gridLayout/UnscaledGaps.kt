// Stand-in for the host platform's UI DSL gaps around a cell, in unscaled pixels.
package com.intellij.ui.dsl.gridLayout

import javax.swing.border.EmptyBorder

data class UnscaledGaps(val top: Int = 0, val left: Int = 0, val bottom: Int = 0, val right: Int = 0) {
  constructor(size: Int) : this(size, size, size, size)

  fun toBorder(): EmptyBorder = EmptyBorder(top, left, bottom, right)

  companion object {
    @JvmField
    val EMPTY: UnscaledGaps = UnscaledGaps()
  }
}

data class UnscaledGapsY(val top: Int = 0, val bottom: Int = 0)
