package com.intellij.profiler.ui

import com.intellij.profiler.api.BaseCallStackElement

/** How the views name a frame. */
interface BaseCallStackElementRenderer {
  /**
   * appendStackElementInRenderer uses this text by default, so overriding it renames frames both
   * in plain text and in rows.
   */
  fun getText(call: BaseCallStackElement): String = call.fullName()

  /** Writes [element] into [component], a row of [parent]. */
  fun appendStackElementInRenderer(element: BaseCallStackElement, component: com.intellij.ui.SimpleColoredComponent,
                                   parent: javax.swing.JComponent, selected: Boolean) {
    component.append(getText(element))
  }

  /**
   * The renderer with only the defaults: the full name, written with no styling.
   */
  object Default : BaseCallStackElementRenderer
}
