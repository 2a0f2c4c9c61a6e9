/*
 * Asks the Rider backend to check a completion suggestion for semantic errors and returns those
 * errors with a PSI file holding the suggestion spliced into the text. enrich gathers the frontend
 * document id, suggestion, suffix, offset, matched enclosure indices, the caret line as context
 * and, in internal mode, the whole document text into CheckSemanticArgs. It sends them through
 * checkSemantic on the solution's full-line completion model. createCheckResult turns the backend
 * errors into IntelliJ CorrectnessError values, with ranges made relative to the suggestion offset
 * and severities mapped by toIdea.
 */
package com.intellij.ml.inline.completion.rider.csharp

import com.intellij.ml.inline.completion.features.correctness.EnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricher
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.util.PsiUtilCore
import com.intellij.util.getApplication
import com.jetbrains.rd.ide.model.CSharpContext
import com.jetbrains.rd.ide.model.CheckSemanticArgs
import com.jetbrains.rd.ide.model.CorrectnessError
import com.jetbrains.rd.ide.model.IntRangeModel
import com.jetbrains.rd.ide.model.riderFullLineCompletionModel
import com.jetbrains.rd.ide.model.SemanticErrorSeverity
import com.jetbrains.rd.platform.util.callWithCancellation
import com.jetbrains.rdclient.document.getDocumentId
import com.jetbrains.rider.model.RdFrontendDocumentId
import com.jetbrains.rider.projectView.solution

class CSharpProtocolSuggestionEnricher : SuggestionEnricher {
  override fun enrich(editor: Editor,
                      originalFile: PsiFile,
                      suggestionOffset: Int,
                      suggestion: String,
                      suffix: String,
                      aspectsToEnrich: Set<EnrichmentTool.Aspect>,
                      sessionLogger: MLCompletionSessionEventsReporter?,
                      matchedEnclosuresIndices: Set<Int>?): SuggestionEnricher.Enrichment {
    val document = originalFile.fileDocument
    // Only a frontend document id can be sent; a missing id or one of another type ends the call
    // with an IllegalStateException naming the file.
    val rdDocId = getDocumentId(document, originalFile.project) as? RdFrontendDocumentId
                  ?: error("No document for file ${originalFile.name}")
    val context = createContext(originalFile, suggestionOffset)
    // Covers the suggestion in the original document; offset 100 with a 12-character suggestion
    // gives 100 to 112.
    val suggestionRange = IntRangeModel(suggestionOffset, suggestionOffset + suggestion.length)
    val args = CheckSemanticArgs(
      rdDocId,
      suggestion,
      suffix,
      suggestionOffset,
      suggestionRange,
      matchedEnclosuresIndices?.toList(),
      context,
      getDiagnosticDocumentText(originalFile.fileDocument)
    )
    val documentText = originalFile.text
    // Built as prefix, suggestion, one space, suffix, then the original text resumed after
    // skipping as many characters as there are matched enclosures; offset 50 with two matched
    // enclosures resumes at 52.
    val textWithSuggestion = buildString {
      val numberOfMatchedEnclosures = matchedEnclosuresIndices?.size ?: 0
      append(documentText, 0, suggestionOffset)
      append(suggestion)
      append(" ")
      append(suffix)
      append(documentText, suggestionOffset + numberOfMatchedEnclosures, documentText.length)
    }
    // A copy of the file with the spliced text, tied to the original's virtual file, handed back
    // with the errors for later inspection.
    val fileWithSuggestion = PsiFileFactory.getInstance(originalFile.project).createFileFromText(
      originalFile.name, originalFile.language, textWithSuggestion, true, true, false, PsiUtilCore.getVirtualFile(originalFile)
    )
    // Lets code working on the copy find the original file through the ORIGINAL_FILE key.
    fileWithSuggestion.putUserData(PsiFileFactory.ORIGINAL_FILE, originalFile)
    val checkResult = originalFile.project.solution.riderFullLineCompletionModel.checkSemantic.callWithCancellation(args)
    return createCheckResult(suggestionOffset, suggestionRange, checkResult.errors, fileWithSuggestion)
  }

  private fun createContext(file: PsiFile, offset: Int): CSharpContext {
    // The context is the zero-based line number holding the offset and that line's text without
    // its line separator.
    val lineNumber = file.fileDocument.getLineNumber(offset)
    val lineRange = TextRange(file.fileDocument.getLineStartOffset(lineNumber), file.fileDocument.getLineEndOffset(lineNumber))
    val lineText = file.fileDocument.getText(lineRange)
    val context = CSharpContext(lineNumber, lineText)
    return context
  }

  private fun createCheckResult(
    suggestionOffset: Int, suggestionRange: IntRangeModel, errors: Array<CorrectnessError>, fileWithSuggestion: PsiFile
  ): SuggestionEnricher.Enrichment {
    // Each backend range is shifted left by suggestionOffset, so an error at 105 to 110 with the
    // suggestion at 100 becomes 5 to 10.
    val intellijErrors = errors.map {
      com.intellij.ml.inline.completion.features.correctness.CorrectnessError(
        it.range.let {
          TextRange(it.startRange, it.endRange)
        }.getRelativeRange(suggestionOffset),
        it.severity.toIdea(),
        it.debugName
      )
    }

    // Unlike the error ranges, the suggestion range is kept in document coordinates.
    return SuggestionEnricher.Enrichment(
      intellijErrors, fileWithSuggestion,
      TextRange(suggestionRange.startRange, suggestionRange.endRange)
    )
  }

  private fun TextRange.getRelativeRange(offset: Int) = shiftLeft(offset)

  private fun getDiagnosticDocumentText(document: Document): String? {
    // Outside internal mode no document text is sent and the argument is null.
    if (!getApplication().isInternal) return null
    return document.text
  }

  private fun SemanticErrorSeverity.toIdea(): Severity {
    // The when is exhaustive over the enum, so a new backend severity fails to compile until it is
    // mapped here.
    return when (this) {
      SemanticErrorSeverity.CRITICAL -> Severity.CRITICAL
      SemanticErrorSeverity.ACCEPTABLE -> Severity.ACCEPTABLE
    }
  }
}
