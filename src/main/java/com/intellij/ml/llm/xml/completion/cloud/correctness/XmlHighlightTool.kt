/*
 * Finds XML errors that fall inside an inline completion suggestion. It runs the platform XML
 * highlight visitor over the PSI elements in the suggestion's range of the file that already
 * contains the suggestion, and collects the highlights in a holder. Only ERROR-severity highlights
 * whose range maps back into the suggestion text are kept. Each one becomes a critical correctness
 * error that carries the highlight's description.
 */
package com.intellij.ml.llm.xml.completion.cloud.correctness

import com.intellij.codeInsight.daemon.impl.analysis.HighlightInfoHolder
import com.intellij.codeInsight.daemon.impl.analysis.XmlHighlightVisitor
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.EnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.RawEnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.ml.inline.completion.features.correctness.SpecialRange
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.psi.SyntaxTraverser
import com.intellij.psi.xml.XmlFile

object XmlHighlightTool : RawEnrichmentTool(EnrichmentTool.Aspect.RED_CODE_ANALYSIS) {

  override fun run(
    editor: Editor,
    originalFile: PsiFile,
    suggestionOffset: Int,
    suggestion: String,
    fileWithSuggestion: PsiFile,
    suggestionRange: TextRange
  ): List<SpecialRange> {
    // Only XML files are analyzed, and any other file yields an empty list.
    if (fileWithSuggestion !is XmlFile) {
      return emptyList()
    }

    val holder = HighlightInfoHolder(fileWithSuggestion)
    val visitor = XmlHighlightVisitor()
    // The elements are visited inside analyze's callback, where the visitor reports into holder.
    // Only the elements that the traverser yields for suggestionRange are visited, not the whole
    // file.
    visitor.analyze(fileWithSuggestion, true, holder) {
      SyntaxTraverser.psiTraverser(fileWithSuggestion).onRange(suggestionRange).toList().forEach { it.accept(visitor) }
    }

    return (0 until holder.size()).mapNotNull {
      val hl = holder.get(it)
      if (hl.severity == HighlightSeverity.ERROR) {
        // Highlight offsets refer to fileWithSuggestion, and getLocationInSuggestion converts them
        // using suggestionOffset and suggestion. A null result means the highlight is dropped.
        val locationInSuggestion = getLocationInSuggestion(TextRange.create(hl.startOffset, hl.endOffset), suggestionOffset, suggestion)
                                   ?: return@mapNotNull null
        CorrectnessError(
          locationInSuggestion = locationInSuggestion,
          severity = Severity.CRITICAL,
          descriptionTemplate = hl.description
        )
      }
      else {
        null
      }
    }
  }
}
