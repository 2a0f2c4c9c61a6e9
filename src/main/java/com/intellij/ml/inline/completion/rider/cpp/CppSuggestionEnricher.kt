/*
 * Checks a C++ inline suggestion for semantic errors through the Rider backend model and builds a
 * PSI copy of the file with the suggestion applied. enrich first looks up the file's document and
 * its frontend document id, and returns an empty enrichment if either is missing. It then widens
 * the suggestion with an extra prefix taken from the caret line and sends prefix, suffix and
 * offsets to checkSemantic. Finally it shifts the returned error ranges back by that prefix length
 * and pairs them with the patched file.
 */
package com.intellij.ml.inline.completion.rider.cpp

import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.EnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricher
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.jetbrains.rd.ide.model.CheckSemanticArgs
import com.jetbrains.rd.ide.model.CheckSemanticResult
import com.jetbrains.rd.ide.model.CppContext
import com.jetbrains.rd.ide.model.IntRangeModel
import com.jetbrains.rd.ide.model.SemanticErrorSeverity
import com.jetbrains.rd.ide.model.cppFullLineModel
import com.jetbrains.rd.platform.util.callWithCancellation
import com.jetbrains.rdclient.document.getDocumentId
import com.jetbrains.rider.model.RdFrontendDocumentId
import com.jetbrains.rider.projectView.solution

class CppSuggestionEnricher : SuggestionEnricher {
  override fun enrich(editor: Editor, originalFile: PsiFile, suggestionOffset: Int, suggestion: String,
                      suffix: String, aspectsToEnrich: Set<EnrichmentTool.Aspect>,
                      sessionLogger: MLCompletionSessionEventsReporter?,
                      matchedEnclosuresIndices: Set<Int>?): SuggestionEnricher.Enrichment {
    val errors = arrayListOf<CorrectnessError>()
    // This empty range at the caret is used only by the two early exits, which return no errors.
    val errorRange = TextRange(suggestionOffset, suggestionOffset)
    val document = FileDocumentManager.getInstance().getDocument(originalFile.virtualFile)
                   ?: return SuggestionEnricher.Enrichment(errors, originalFile, errorRange)
    val project = originalFile.project
    val documentId = document.getDocumentId(project) as? RdFrontendDocumentId
                     ?: return SuggestionEnricher.Enrichment(errors, originalFile, errorRange)


    // This is text already in the file before the caret, sent ahead of the suggestion so the
    // backend sees the whole token or directive. It stays empty when the caret follows whitespace
    // or sits at offset 0.
    var extraPrefix = ""

    run {
      val lineIndex = document.getLineNumber(suggestionOffset)
      val text = originalFile.text
      val lineText = text.substring(document.getLineStartOffset(lineIndex), document.getLineEndOffset(lineIndex))

      // On a preprocessor line the prefix runs from the first '#' to the caret. For example, the
      // line "  #inc" with the caret after "inc" gives extraPrefix "#inc".
      if (lineText.trimStart().startsWith("#")) {
        val ppDirectiveIndex = text.indexOf("#", startIndex = document.getLineStartOffset(lineIndex))

        // If the '#' is at or after the caret, no prefix is taken.
        if (ppDirectiveIndex < suggestionOffset) {
          extraPrefix = text.substring(ppDirectiveIndex, suggestionOffset)
        }
      }
      else if (suggestionOffset > 0 && !text[suggestionOffset - 1].isWhitespace()) {
        var extraPrefixOffset = suggestionOffset - 1
        // The walk stops at offset 0 or just after the nearest whitespace character.
        while (extraPrefixOffset > 0 && !text[extraPrefixOffset - 1].isWhitespace()) {
          --extraPrefixOffset
        }

        extraPrefix = text.substring(extraPrefixOffset, suggestionOffset)
      }
    }

    // This range covers only the suggestion, in original-file offsets, and does not include the
    // extra prefix.
    val suggestionRange = IntRangeModel(suggestionOffset, suggestionOffset + suggestion.length)
    val semaCheckResult = doSemaCheck(documentId, extraPrefix, suggestion, suffix, suggestionOffset, suggestionRange,
                                      matchedEnclosuresIndices, originalFile)
    val originalText = originalFile.fileDocument.text
    val fileWithSuggestion = createFileWithSuggestionApplied(matchedEnclosuresIndices, originalText, suggestionOffset, suggestion,
                                                             suffix, originalFile)
    return createCheckResult(semaCheckResult, fileWithSuggestion, suggestionRange, extraPrefix.length)
  }

  private fun createCheckResult(result: CheckSemanticResult, fileWithSuggestion: PsiFile,
                                suggestionRange: IntRangeModel, extraPrefixLen: Int): SuggestionEnricher.Enrichment =
    SuggestionEnricher.Enrichment(
        errors = result.errors.map {
          // The extra prefix length is subtracted and each bound is clamped at zero. With prefix
          // "foo", a backend range 5..8 becomes 2..5, and a range 1..5 becomes 0..2.
          val errorRange = TextRange((it.range.startRange - extraPrefixLen).coerceAtLeast(0), (it.range.endRange - extraPrefixLen).coerceAtLeast(0))
          CorrectnessError(errorRange, it.severity.toIdea(), it.debugName)
        },
        fileWithTheSuggestion = fileWithSuggestion,
        suggestionRange = TextRange(suggestionRange.startRange, suggestionRange.endRange)
    )

  /**
   * The context carries the zero-based line number and the full text of the line holding the
   * caret.
   */
  private fun createContext(file: PsiFile, offset: Int): CppContext {
    val lineNumber = file.fileDocument.getLineNumber(offset)
    val lineRange = TextRange(file.fileDocument.getLineStartOffset(lineNumber), file.fileDocument.getLineEndOffset(lineNumber))
    val lineText = file.fileDocument.getText(lineRange)
    return CppContext(lineNumber, lineText)
  }

  private fun doSemaCheck(documentId: RdFrontendDocumentId,
                          extraPrefix: String,
                          suggestion: String,
                          suffix: String,
                          suggestionOffset: Int,
                          suggestionRange: IntRangeModel,
                          matchedEnclosuresIndices: Set<Int>?,
                          originalFile: PsiFile): CheckSemanticResult {
    // startOffset moves back by the prefix length, so it points to where the sent prefix text
    // begins in the file. suggestionRange keeps the unshifted offsets.
    val cppFullLineContext = CheckSemanticArgs(documentId,
                                               prefix = extraPrefix + suggestion,
                                               postfix = suffix,
                                               startOffset = suggestionOffset - extraPrefix.length,
                                               suggestionRange = suggestionRange,
                                               enclosuresIndices = matchedEnclosuresIndices?.toList(),
                                               cppContext = createContext(originalFile, suggestionOffset))
    val project = originalFile.project
    val fullLineModel = project.solution.cppFullLineModel
    // The request goes through the solution's cppFullLineModel, and its result is passed on
    // unchanged.
    return fullLineModel.checkSemantic.callWithCancellation(cppFullLineContext)
  }

  private fun createFileWithSuggestionApplied(matchedEnclosuresIndices: Set<Int>?,
                                              originalText: String,
                                              suggestionOffset: Int,
                                              suggestion: String,
                                              suffix: String,
                                              originalFile: PsiFile): PsiFile {
    val sb = StringBuilder()
    // Each matched enclosure drops one original character after the caret, because the suffix
    // supplies it. For example, "f()" with the caret between the parentheses, one matched index,
    // suggestion "x" and suffix ")" gives "f(x )".
    val matchedSize = matchedEnclosuresIndices?.size ?: 0
    sb.append(originalText, 0, suggestionOffset)
    sb.append(suggestion)
    sb.append(' ') // adding a separator to prevent concatenation of tokens
    sb.append(suffix)
    sb.append(originalText, suggestionOffset + matchedSize, originalText.length)
    val textWithSuggestion = sb.toString()
    // The copy keeps the original name and language and is built from the patched text.
    val fileWithTheSuggestion = PsiFileFactory.getInstance(originalFile.project).createFileFromText(originalFile.name,
                                                                                                    originalFile.language,
                                                                                                    textWithSuggestion, true,
                                                                                                    true,
                                                                                                    false,
                                                                                                    originalFile.virtualFile)
    // Linking the copy to the original file lets later code holding the copy reach the real file.
    fileWithTheSuggestion.putUserData(PsiFileFactory.ORIGINAL_FILE, originalFile)
    return fileWithTheSuggestion
  }

  /**
   * Backend severities map one to one onto the completion Severity values.
   */
  private fun SemanticErrorSeverity.toIdea(): Severity = when (this) {
    SemanticErrorSeverity.CRITICAL -> Severity.CRITICAL
    SemanticErrorSeverity.ACCEPTABLE -> Severity.ACCEPTABLE
  }
}
