// Stand-in for the host platform's tree expand controls: the painter key a tree can be given, and the plain-selection marker.
package com.intellij.ui.tree.ui

interface Control {
  interface Painter {
    companion object {
      @JvmField val KEY: com.intellij.openapi.util.Key<Painter> = com.intellij.openapi.util.Key.create("tree.painter")
      @JvmField val COMPACT: Painter = object : Painter {}
      @JvmField val DEFAULT: Painter = object : Painter {}
    }
  }
}

/** A tree whose selection is painted plainly. */
interface PlainSelectionTree
