// Stand-in for the host platform's button look: only the client key that marks a default-styled button.
package com.intellij.ide.ui.laf.darcula.ui

object DarculaButtonUI {
  const val DEFAULT_STYLE_KEY: String = "JButton.defaultStyle"
}
