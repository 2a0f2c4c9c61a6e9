package com.intellij.ml.llm.privacy

/**
 * A text that may be sent to the AI service: written by the plug-in, or taken from the user's
 * project through a check. Only [format] puts other checked texts into it.
 */
class PSString internal constructor(val text: String) {
  /** Fills the %s places of this template with [args], in order. */
  fun format(vararg args: PSString): PSString = PSString(text.format(*args.map { it.text }.toTypedArray()))

  /** The text as it will be sent. */
  fun unwrap(): String = text

  /**
   * White space counts as content, so " " is not empty.
   */
  fun isNotEmpty(): Boolean = text.isNotEmpty()

  /**
   * The raw text, so string templates and logs show it unchanged.
   */
  override fun toString(): String = text
}
