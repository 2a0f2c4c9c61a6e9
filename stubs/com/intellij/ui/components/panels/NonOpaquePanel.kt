// Stand-in for the host platform's see-through and opaque panels.
package com.intellij.ui.components.panels

import java.awt.BorderLayout
import java.awt.LayoutManager
import javax.swing.JPanel

open class NonOpaquePanel @JvmOverloads constructor(layout: LayoutManager = BorderLayout()) : JPanel(layout) {
  init {
    isOpaque = false
  }
}

open class OpaquePanel @JvmOverloads constructor(layout: LayoutManager = BorderLayout()) : JPanel(layout) {
  init {
    isOpaque = true
  }
}
