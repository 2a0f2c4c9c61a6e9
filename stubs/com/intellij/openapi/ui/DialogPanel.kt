// Stand-in for the host platform's panel with bound values: apply, reset and isModified run the bindings.
package com.intellij.openapi.ui

import java.awt.LayoutManager
import javax.swing.JPanel

open class DialogPanel(layout: LayoutManager? = null) : JPanel(layout) {
  private val applyCallbacks = mutableListOf<() -> Unit>()
  private val resetCallbacks = mutableListOf<() -> Unit>()
  private val isModifiedCallbacks = mutableListOf<() -> Boolean>()
  private val validations = mutableListOf<() -> String?>()

  fun registerBinding(apply: () -> Unit, reset: () -> Unit, isModified: () -> Boolean) {
    applyCallbacks.add(apply)
    resetCallbacks.add(reset)
    isModifiedCallbacks.add(isModified)
  }

  fun registerValidation(validate: () -> String?) {
    validations.add(validate)
  }

  /** The fields' errors, which the settings page reports instead of applying. */
  fun validateAll(): List<String> = validations.mapNotNull { it() }

  fun apply() = applyCallbacks.forEach { it() }
  fun reset() = resetCallbacks.forEach { it() }
  fun isModified(): Boolean = isModifiedCallbacks.any { it() }

  fun withMinimumWidth(width: Int): DialogPanel = apply { minimumSize = java.awt.Dimension(width, minimumSize.height) }
  fun withPreferredWidth(width: Int): DialogPanel = apply { preferredWidth = width }

  private var preferredWidth: Int? = null

  /** The width set with [withPreferredWidth]; the height follows the content, as the host's panel's does. */
  override fun getPreferredSize(): java.awt.Dimension =
    super.getPreferredSize().let { size -> preferredWidth?.let { java.awt.Dimension(it, size.height) } ?: size }
}
