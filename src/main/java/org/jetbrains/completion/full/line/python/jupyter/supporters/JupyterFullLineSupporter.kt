package org.jetbrains.completion.full.line.python.jupyter.supporters

import com.intellij.jupyter.py.psi.JupyterPyDialect
import org.jetbrains.completion.full.line.language.supporters.FullLineLanguageSupporter
import org.jetbrains.completion.full.line.python.PythonFullLineSupporter

/**
 * Every member except showInSettings is delegated to a fresh PythonFullLineSupporter created for
 * each instance.
 */
class JupyterFullLineSupporter : FullLineLanguageSupporter by PythonFullLineSupporter() {
  init {
    // Touches the Jupyter Python dialect so it is initialized along with this supporter
    JupyterPyDialect
  }

  /**
   * Kept out of the settings list.
   */
  override val showInSettings = false
}
