// Stand-in for the host platform's drag-and-drop: the drag event and a target that accepts native drops.
package com.intellij.ide.dnd

import java.awt.Component

class DnDEvent(val attachedObject: Any?) {
  enum class DropTargetHighlightingType { RECTANGLE, FILLED_RECTANGLE, TEXT }

  var isDropPossible: Boolean = false
  var highlighted: Component? = null
    private set

  /**
   * Only records the component; type is ignored.
   */
  fun setHighlighting(component: Component, type: DropTargetHighlightingType) {
    highlighted = component
  }
}

interface DnDNativeTarget {
  /** True to leave the event to other targets. */
  fun update(event: DnDEvent): Boolean

  fun drop(event: DnDEvent)
}
