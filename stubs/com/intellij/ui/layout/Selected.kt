// Stand-in for the host platform's predicate that follows a check box.
package com.intellij.ui.layout

import javax.swing.AbstractButton

val AbstractButton.selected: ComponentPredicate
  get() = object : ComponentPredicate() {
    override fun invoke(): Boolean = isSelected
    override fun addListener(listener: (Boolean) -> Unit) = addChangeListener { listener(isSelected) }
  }
