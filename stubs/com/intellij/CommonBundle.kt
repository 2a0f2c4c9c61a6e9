// Stand-in for the host platform's common button texts.
package com.intellij

object CommonBundle {
  @JvmStatic
  fun getCancelButtonText(): String = "Cancel"

  @JvmStatic
  fun getApplyButtonText(): String = "Apply"
}
