package com.intellij.ml.llm.terminal.completion

import com.intellij.ml.inline.completion.execution.MLCompletionContext
import com.intellij.ml.inline.completion.impl.MLCompletionRequest
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.privacy.PString
import com.intellij.openapi.application.readAction

/** A terminal command being typed: the prompt shown before it and the text typed up to the caret. */
internal class TerminalCloudCompletionContext(
  override val requestSnapshot: MLCompletionRequest.Snapshot,
  val prompt: PString,
  val commandPrefix: PString,
) : MLCompletionContext() {
  companion object {
    /** The prompt is the lines above the command's line; null when text follows the caret on that line. */
    suspend fun composeFrom(request: CloudCompletionRequest): TerminalCloudCompletionContext? = readAction {
      val document = request.editor.document
      val offset = request.parameters.offset
      val lineStart = document.getLineStartOffset(document.getLineNumber(offset))
      // The end of the caret's line, before its line break.
      val lineEnd = document.getLineEndOffset(document.getLineNumber(offset))
      // Completes only when nothing but white space follows the caret on its line.
      if (document.text.substring(offset, lineEnd).isNotBlank()) return@readAction null
      // Trailing white space of the lines above is dropped; e.g. "ls\n$ gi" with the caret at the
      // end gives prompt "ls" and prefix "$ gi".
      TerminalCloudCompletionContext(request.snapshot(), PString(document.text.substring(0, lineStart).trimEnd()),
                                     PString(document.text.substring(lineStart, offset)))
    }
  }
}
