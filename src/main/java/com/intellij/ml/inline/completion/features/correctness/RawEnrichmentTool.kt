/*
 * Base for enrichment tools that work directly on the editor and on the file with the suggestion
 * applied. The overload that takes a session logger is the entry point. By default it drops the
 * logger and delegates to the deprecated six-argument run, which returns an empty list unless
 * overridden. A subclass may therefore override either overload; CommentEnrichmentTool overrides
 * the older one.
 */
package com.intellij.ml.inline.completion.features.correctness

import com.intellij.ml.inline.completion.features.correctness.EnrichmentTool.Aspect
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

abstract class RawEnrichmentTool(override val aspect: Aspect) : EnrichmentTool {

  @Deprecated("Please specify role")
  constructor() : this(Aspect.UNKNOWN)

  @Deprecated("Use run(editor, originalFile, suggestionOffset, suggestion, fileWithSuggestion, suggestionRange, sessionLogger) instead",
              ReplaceWith("run(editor, originalFile, suggestionOffset, suggestion, fileWithSuggestion, suggestionRange, sessionLogger)"))
  /**
   * Returns nothing unless a subclass overrides it.
   */
  open fun run(editor: Editor,
               originalFile: PsiFile,
               suggestionOffset: Int,
               suggestion: String,
               fileWithSuggestion: PsiFile,
               suggestionRange: TextRange): List<SpecialRange> = emptyList()

  open fun run(editor: Editor,
               originalFile: PsiFile,
               suggestionOffset: Int,
               suggestion: String,
               fileWithSuggestion: PsiFile,
               suggestionRange: TextRange,
               sessionLogger: MLCompletionSessionEventsReporter?
  ): List<SpecialRange> {
    // sessionLogger is not used here; a subclass that needs it must override this overload.
    return run(editor, originalFile, suggestionOffset, suggestion, fileWithSuggestion, suggestionRange)
  }

}
