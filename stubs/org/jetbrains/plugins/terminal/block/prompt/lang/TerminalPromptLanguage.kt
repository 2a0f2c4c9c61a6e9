// Stand-in for the terminal plug-in's language of the command prompt.
package org.jetbrains.plugins.terminal.block.prompt.lang

import com.intellij.lang.Language

object TerminalPromptLanguage : Language("TerminalPrompt", "Terminal prompt")
