/*
 * Tests the request executor through TestExecutor and the fixture's open Kotlin file. Each test
 * builds requests from MLCompletionTestFixture, runs them, and checks the suggestion, the
 * model-call counter and the cache. A lambda supplies the model's answers, so a test controls what
 * is proposed and can make the model call edit the document. The last test drives
 * MLCompletionAnalyzer directly, with a kit whose enricher always reports one fixed error range.
 */
package com.intellij.ml.inline

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.cache.LightweightCacheKey
import com.intellij.ml.inline.completion.impl.diagnostic.AddCachedProposals
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionEvent
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionEventListener
import com.intellij.ml.inline.completion.impl.diagnostic.PluginCacheType
import com.intellij.ml.inline.completion.impl.diagnostic.SessionMessage
import com.intellij.ml.inline.completion.impl.diagnostic.addMLCompletionEventsListener
import com.intellij.ml.inline.completion.impl.postprocessing.analyzer.CorrectnessAnalysisState
import com.intellij.ml.inline.completion.impl.postprocessing.analyzer.MLCompletionAnalyzer
import com.intellij.ml.inline.completion.impl.configuration.RedCodePolicy
import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricher
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The request executor: caches, the model call, the pipeline's error check, and stale results. */
class MLCompletionRequestExecutorTest {
  /**
   * The caret sits after "val x = " on the second line, and every request in this class starts at
   * that offset.
   */
  private val fixture = MLCompletionTestFixture("fun main() {\n  val x = <caret>\n}\n")

  @Test
  fun `job - the model is called once, its best error-free proposal is shown and then served from the cache`() = runBlocking {
    // Collects every event the listener sees. Disposing listening in finally unregisters the
    // listener, so later tests do not add to this list.
    val events = CopyOnWriteArrayList<MLCompletionEvent>()
    val listening = Disposer.newDisposable()
    addMLCompletionEventsListener(MLCompletionEventListener { events.add(it) }, listening)
    try {
      // The executor scores answers by index as 1.0, 0.9, 0.8 and 0.7, so this order is rank
      // order. "a!!.b" holds "!!", which TestKit reports as a critical error. The best answer
      // without an error, "listOf(1)", is expected instead.
      val executor = TestExecutor({ listOf("a!!.b", "listOf(1)", "listOf(1)  ", " ") })
      val first = executor.run(fixture.request())!!
      assertEquals("listOf(1)", first.suggestion)
      assertEquals(1, executor.modelCalls.get())

      // An identical second request must not reach the model: modelCalls stays at 1. Exactly one
      // AddCachedProposals message is logged, and its cache type is SkipPipeline.
      val second = executor.run(fixture.request())!!
      assertEquals("listOf(1)", second.suggestion)
      assertEquals(1, executor.modelCalls.get())
      val cached = events.filterIsInstance<SessionMessage>().map { it.payload }.filterIsInstance<AddCachedProposals>().single()
      assertEquals(PluginCacheType.SkipPipeline, cached.pluginCacheType)
    }
    finally {
      Disposer.dispose(listening)
    }
  }

  @Test
  fun `a request that may not call the model gets nothing without a cached proposal`() = runBlocking {
    val executor = TestExecutor({ listOf("listOf(1)") })
    // With allowModelCall false and an empty cache, the executor returns null and never runs the
    // model task.
    assertNull(executor.run(fixture.request(allowModelCall = false)))
    assertEquals(0, executor.modelCalls.get())
  }

  @Test
  fun `a proposal computed while the document changed is dropped, yet kept in the cache for its position`() = runBlocking {
    val document = fixture.document
    // onCall runs inside the model task after the counter is bumped. It appends a line, so the
    // proposal is computed while the document changes under it.
    val executor = TestExecutor({ listOf("listOf(2)") }, onCall = { runWriteAction { document.insertString(document.textLength, "// edited\n") } })
    // The first run drops the stale result. The second run at the same caret still gets
    // "listOf(2)" with no second model call, so the result was cached under its position.
    assertNull(executor.run(fixture.request()))
    assertEquals("listOf(2)", executor.run(fixture.request())?.suggestion)
    assertEquals(1, executor.modelCalls.get())
  }

  @Test
  fun `raw cached proposals go through the pipeline, at most two of them`() = runBlocking {
    val executor = TestExecutor({ error("the model is not called") })
    val key = LightweightCacheKey.of(fixture.editor, fixture.caret)
    // Of these, only "z" is free of "!!". With three raw entries the expected result is null, so
    // "z", the third entry, is never shown.
    executor.cache.cacheRaw(key, listOf("x!!", "y!!", "z").map { RawMLCompletionProposal(it) })
    assertNull(executor.run(fixture.request(allowModelCall = false)))

    executor.cache.cacheRaw(key, listOf("x!!", "z").map { RawMLCompletionProposal(it) })
    // With two raw entries, "z" is second and is shown. This call uses a DirectCall event rather
    // than the fixture's default DocumentChange. Afterwards the cache holds "z" as an analyzed
    // proposal under the same key.
    assertEquals("z", executor.run(fixture.request(InlineCompletionEvent.DirectCall(fixture.editor), allowModelCall = false))?.suggestion)
    assertEquals("z", executor.cache.getAnalyzed(key)?.suggestion)
  }

  @Test
  fun `an error range past the suggestion is cut to it, and the first-line policy ignores errors on later lines`() {
    // Reuses TestKit's settings, but its enricher always reports one critical error spanning 4
    // until 40, whatever the suggestion.
    val kit = object : com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKitBase() {
      override val languageSettings = TestKit.languageSettings
      override val multilineSupporter = TestKit.multilineSupporter
      override val stringLiteralSupporter = TestKit.stringLiteralSupporter
      override val suggestionEnricher: SuggestionEnricher = object : SuggestionEnricher {
        override fun enrich(editor: com.intellij.openapi.editor.Editor, file: com.intellij.psi.PsiFile, offset: Int, suggestion: String, suffix: String,
                            aspects: Set<com.intellij.ml.inline.completion.features.correctness.EnrichmentTool.Aspect>,
                            sessionLogger: com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter?,
                            matchedSymbolsIndices: Set<Int>?) =
          SuggestionEnricher.Enrichment(listOf(CorrectnessError(TextRange(4, 40), Severity.CRITICAL, "late")))
      }
    }
    // "f()\nbad" is 7 characters long, so the range 4 until 40 is cut to 4 until 7, which covers
    // "bad" on the second line. The first line, "f()", spans 0 until 3 and has no error.
    val analyzed: AnalyzedMLCompletionProposal = com.intellij.openapi.application.runReadAction {
      MLCompletionAnalyzer(kit, fixture.file, fixture.editor, fixture.caret).analyze(RawMLCompletionProposal("f()\nbad"), RedCodePolicy.PROHIBIT_CRITICAL_ERRORS, null)
    }
    val error = (analyzed.correctnessState as CorrectnessAnalysisState.Analyzed).errors().single()
    assertEquals(TextRange(4, 7), error.location)
    // The error lies only past the first line, so the first-line policy holds while the
    // whole-suggestion policy fails.
    assertTrue(analyzed.satisfies(RedCodePolicy.PROHIBIT_CRITICAL_ERRORS_IN_FIRST_LINE))
    assertTrue(!analyzed.satisfies(RedCodePolicy.PROHIBIT_CRITICAL_ERRORS))
  }
}
