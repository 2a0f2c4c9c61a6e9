package com.intellij.ml.llm.xdebugger.completion

import com.intellij.ml.inline.completion.execution.MLCompletionContext
import com.intellij.ml.inline.completion.impl.MLCompletionRequest
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.privacy.PString
import com.intellij.ml.llm.privacy.PSString
import com.intellij.openapi.application.readAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.xdebugger.XDebuggerManager

/**
 * An expression typed in the debugger, split at the caret, with the source file split at the line
 * where execution is suspended.
 */
class XDebuggerCloudCompletionContext(
  override val requestSnapshot: MLCompletionRequest.Snapshot,
  val expressionPrefix: PString,
  val expressionSuffix: PString,
  val filePrefix: PString,
  val fileSuffix: PString,
  /** The variables visible where execution is suspended; null when the debugger does not tell them. */
  val visibleVariables: PSString?,
) : MLCompletionContext() {
  companion object {
    /** The request comes from an expression editor, which shows no file, while a debug session is suspended. */
    fun isDebuggerExpressionEditor(request: CloudCompletionRequest): Boolean =
      FileDocumentManager.getInstance().getFile(request.editor.document) == null &&
      XDebuggerManager.getInstance(request.project).currentSession?.currentPosition != null

    suspend fun composeFrom(request: CloudCompletionRequest): XDebuggerCloudCompletionContext = readAction {
      // The whole text of the expression editor; [offset] splits it at the caret.
      val expression = request.editor.document.text
      val offset = request.parameters.offset
      val position = XDebuggerManager.getInstance(request.project).currentSession?.currentPosition
      // With no suspended position the source is empty, so both file parts are empty; the file is
      // read as UTF-8.
      val source = position?.let { String(it.file.contentsToByteArray(), Charsets.UTF_8) }.orEmpty()
      val split = position?.let { source.lineSequence().take(it.line).sumOf { line -> line.length + 1 }.coerceAtMost(source.length) } ?: 0
      // The visible variables are always null here.
      XDebuggerCloudCompletionContext(request.snapshot(), PString(expression.substring(0, offset)), PString(expression.substring(offset)),
                                      PString(source.substring(0, split)), PString(source.substring(split)), null)
    }
  }
}
