/*
 * Exposes the allowASCIIColoringInErrorOutputs flag of JupyterSettings as a bound mutable property
 * reference, so generic get and set calls read and write it.
 */
package com.intellij.jupyter.core.jupyter.settings.ui

import com.intellij.jupyter.core.editor.settings.JupyterSettings
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class AsciiColoringPropertyReference(receiver: Any?) : MutablePropertyReference0Impl(
  receiver,
  JupyterSettings::class.java,
  "allowASCIIColoringInErrorOutputs",
  "getAllowASCIIColoringInErrorOutputs()Z",
  0
) {
  override fun get(): Any? {
    return (receiver as JupyterSettings).allowASCIIColoringInErrorOutputs
  }

  /**
   * The receiver must be a JupyterSettings and value a Boolean, or the casts throw.
   */
  override fun set(value: Any?) {
    (receiver as JupyterSettings).allowASCIIColoringInErrorOutputs = value as Boolean
  }
}
