// Stand-in for the host platform's power save mode, which turns background work off; it is off here.
package com.intellij.ide

object PowerSaveMode {
  @Volatile
  private var enabled = false

  @JvmStatic
  fun isEnabled(): Boolean = enabled

  @JvmStatic
  fun setEnabled(value: Boolean) {
    enabled = value
  }
}
