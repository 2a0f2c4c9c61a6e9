// Stand-in for the host platform's preferred-size shortcuts of Swing components.
package com.intellij.ui.util

import javax.swing.JComponent

val JComponent.preferredHeight: Int get() = preferredSize.height
val JComponent.preferredWidth: Int get() = preferredSize.width
