// Stand-in for the host platform's integer text field, with a range and a default value.
package com.intellij.ui.components.fields

import com.intellij.ui.components.JBTextField

class IntegerField(val valueName: String?, val minValue: Int, val maxValue: Int) : JBTextField() {
  var defaultValue: Int = 0

  /** The typed number kept in range; text that is no number gives [defaultValue]. */
  var value: Int
    get() = text.trim().toIntOrNull()?.coerceIn(minValue, maxValue) ?: defaultValue
    set(value) {
      text = value.toString()
    }
}
