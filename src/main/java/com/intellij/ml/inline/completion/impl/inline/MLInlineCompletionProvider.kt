package com.intellij.ml.inline.completion.impl.inline

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionProvider
import com.intellij.codeInsight.inline.completion.InlineCompletionProviderID
import com.intellij.codeInsight.inline.completion.InlineCompletionProviderPresentation
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestion
import com.intellij.ml.inline.completion.features.correctness.CommentRange
import com.intellij.ml.inline.completion.features.correctness.HighlightedRange
import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.MLCompletionRequest
import com.intellij.ml.inline.completion.impl.diagnostic.IncompatibleUxMode
import com.intellij.ml.inline.completion.impl.diagnostic.ResultProposals
import com.intellij.ml.inline.completion.impl.postprocessing.analyzer.CorrectnessAnalysisState
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorKind
import com.intellij.psi.PsiDocumentManager
import java.time.Instant
import kotlin.time.Duration
import kotlinx.coroutines.delay

/** Called once a provider's suggestion was inserted. */
open class MLCompletionInsertHandler(val providerId: InlineCompletionProviderID) {
  open fun afterInsertion(editor: Editor, inserted: String) {}
}

/** Keeps a shown suggestion up to date while the user types. */
open class MLCompletionSuggestionUpdateManager(val providerId: InlineCompletionProviderID)

/** The pause before a request, during which typing on cancels it. */
interface MLCompletionDebounce {
  fun getDebounce(request: InlineCompletionRequest): Duration
}

/**
 * An inline completion provider of the ML engine: it takes events of main editors (and of debugger
 * editors when allowed), waits out its debounce, and shows the proposal as gray text coloured like
 * the code around it.
 */
abstract class MLInlineCompletionProvider : InlineCompletionProvider {
  abstract val providerPresentation: InlineCompletionProviderPresentation
  abstract val insertHandler: MLCompletionInsertHandler
  abstract val suggestionUpdateManager: MLCompletionSuggestionUpdateManager
  abstract val debounce: MLCompletionDebounce

  open fun isXDebuggerEditorSupported(): Boolean = false

  /** The editor the event may be completed in; null when it is not this provider's. */
  open fun getEditorIfApplicable(event: InlineCompletionEvent): Editor? = event.eventEditor.takeIf {
    // Untyped editors are accepted only when debugger editors are supported. Consoles, previews
    // and diff editors never get suggestions.
    it.editorKind == EditorKind.MAIN_EDITOR || (it.editorKind == EditorKind.UNTYPED && isXDebuggerEditorSupported())
  }

  protected fun isApplicableEvent(event: InlineCompletionEvent): Boolean = getEditorIfApplicable(event) != null

  /** The request at the caret of the event's editor; null when the editor shows no file. */
  protected fun InlineCompletionEvent.toRequest(): InlineCompletionRequest? {
    val editor = eventEditor
    val project = editor.project ?: return null
    // Null when the document has no PSI file, for example a plain in-memory document.
    val file = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return null
    val offset = editor.caretModel.offset
    // Start and end are both the caret, so the request covers no selection.
    return InlineCompletionRequest(this, file, editor, editor.document, offset, offset)
  }

  /**
   * Final, so every subclass waits out the debounce.
   */
  final override suspend fun getSuggestion(request: InlineCompletionRequest): InlineCompletionSuggestion {
    // delay can be cancelled: if the session is cancelled during the pause, getSuggestionDebounced
    // never runs. A zero or negative duration does not wait.
    delay(debounce.getDebounce(request))
    return getSuggestionDebounced(request)
  }

  abstract suspend fun getSuggestionDebounced(request: InlineCompletionRequest): InlineCompletionSuggestion

  protected open fun onStarted(request: InlineCompletionRequest) {}

  protected open fun onRequestInitialized(request: MLCompletionRequest) {}

  /**
   * The gray text of [proposal]; null when a proposal of several lines would be shown before other
   * text of the caret line, which the editor cannot show.
   */
  protected suspend fun checkUxCompatibilityAndGetSuggestion(proposal: AnalyzedMLCompletionProposal,
                                                            request: MLCompletionRequest): InlineCompletionSuggestion? {
    val parameters = request.parameters
    // readAction may restart this block when a write comes in, so the block must have no side
    // effects; logging happens after it.
    val elements = readAction {
      val document = parameters.editor.document
      val lineEnd = document.getLineEndOffset(document.getLineNumber(parameters.offset))
      // A multi-line proposal is rejected when non-blank text follows the caret on its line. For
      // example, "a\nb" before ")" is rejected, while trailing spaces alone do not block it.
      if ('\n' in proposal.suggestion && document.text.substring(parameters.offset, lineEnd).isNotBlank()) return@readAction null
      // Without an analyzed correctness state there are no special ranges, and the text is
      // highlighted without them.
      val ranges = (proposal.correctnessState as? CorrectnessAnalysisState.Analyzed)?.enrichment?.specialRanges.orEmpty()
      MLCompletionHighlighterUtils.highlight(parameters.inlineRequest, parameters.offset, proposal.suggestion,
                                             ranges.filterIsInstance<HighlightedRange>(), ranges.filterIsInstance<CommentRange>())
    }
    if (elements == null) {
      request.sessionLogger.fire { IncompatibleUxMode }
      return null
    }
    // Only proposals that will actually be shown are logged as results.
    request.sessionLogger.fire { ResultProposals(listOf(proposal), Instant.now()) }
    return InlineCompletionSuggestion.of(elements)
  }
}
