// Stand-in for the host platform's UI DSL client properties that tune a component's gaps.
package com.intellij.ui.dsl.builder

object DslComponentProperty {
  const val VERTICAL_COMPONENT_GAP: String = "dsl.verticalComponentGap"
  const val VISUAL_PADDINGS: String = "dsl.visualPaddings"
}

data class VerticalComponentGap(val top: Boolean = false, val bottom: Boolean = false) {
  companion object {
    @JvmField val NONE: VerticalComponentGap = VerticalComponentGap()
    @JvmField val BOTH: VerticalComponentGap = VerticalComponentGap(top = true, bottom = true)
  }
}

/** A cell whose gaps can be customized. */
interface CellBase<out T : CellBase<T>> {
  fun customize(customGaps: com.intellij.ui.dsl.gridLayout.UnscaledGaps): T
}
