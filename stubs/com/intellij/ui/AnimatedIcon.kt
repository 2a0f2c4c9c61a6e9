// Stand-in for the host platform's animated progress icon: a still placeholder.
package com.intellij.ui

import com.intellij.openapi.util.PlaceholderIcon
import java.awt.Color
import javax.swing.Icon

open class AnimatedIcon private constructor(icon: Icon) : Icon by icon {
  class Default : AnimatedIcon(PlaceholderIcon(16, Color.GRAY)) {
    companion object {
      @JvmField
      val INSTANCE: AnimatedIcon = Default()
    }
  }
}
