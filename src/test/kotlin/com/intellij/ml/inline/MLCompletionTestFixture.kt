/*
 * Builds the environment the inline tests share. It provides a temporary project with Main.kt open
 * in an editor, requests aimed at the caret, a language kit whose checker flags every "!!", and an
 * executor whose model is a lambda. The fixture's properties initialise in declaration order, so
 * the file is written before it is looked up, opened and given a caret. TestExecutor ties the
 * parts together: its pipeline uses TestKit with critical errors prohibited, and it keeps one
 * cache per executor. Each model task counts itself, runs the onCall hook and then sends the
 * answers with falling scores.
 */
package com.intellij.ml.inline

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.launcher.Host
import com.intellij.launcher.HostProject
import com.intellij.ml.inline.completion.execution.MLCompletionContext
import com.intellij.ml.inline.completion.execution.MLCompletionRequestExecutor
import com.intellij.ml.inline.completion.execution.MLCompletionTask
import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.EnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricher
import com.intellij.ml.inline.completion.impl.MLCompletionParameters
import com.intellij.ml.inline.completion.impl.MLCompletionRequest
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.cache.LightweightCacheKey
import com.intellij.ml.inline.completion.impl.cache.MLInlineCompletionCache
import com.intellij.ml.inline.completion.impl.configuration.RedCodePolicy
import com.intellij.ml.inline.completion.impl.control.trigger.TriggerModelState
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKitBase
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageSettings
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.inline.completion.impl.kit.MidLineInvocationPolicy
import com.intellij.ml.inline.completion.impl.kit.MultilinePolicyType
import com.intellij.ml.inline.completion.impl.postprocessing.MLCompletionPipelineProvider
import com.intellij.ml.inline.completion.impl.postprocessing.MLCompletionPostprocessingPipeline
import com.intellij.ml.inline.completion.impl.relevance.FilterModelState
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiFile
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.channels.SendChannel

/** A project with one open file and the caret at [caretMarker], and the engine parts a completion plug-in hands it. */
class MLCompletionTestFixture(text: String, caretMarker: String = "<caret>") {
  val dir: Path = Files.createTempDirectory("ml-inline")
  val project: HostProject = Host.openProject(dir)
  /**
   * Writes the text with every marker removed. virtualFile below looks up this path, so this
   * property must come first.
   */
  private val path: Path = dir.resolve("Main.kt").also { Files.writeString(it, text.replace(caretMarker, "")) }
  private val virtualFile = LocalFileSystem.getInstance().findFileByNioFile(path)!!
  val editor: Editor = FileEditorManager.getInstance(project).run { openFile(virtualFile, true); getEditor(virtualFile)!! }
  /**
   * A getter, so it returns the editor's current document, including after a test edits it.
   */
  val document: Document get() = editor.document
  val file = PsiFile(virtualFile, project)
  /**
   * Only the first marker counts. Text before it is unchanged by the stripping, so its index in
   * the marked text equals the offset in the file. If no marker is present, indexOf gives -1, and
   * that value is passed to moveToOffset as is.
   */
  val caret: Int = text.indexOf(caretMarker).also { editor.caretModel.moveToOffset(it) }

  /**
   * Builds a request with an empty selection at the caret. Without a given logger, a fresh
   * reporter is bound to this request's id. The snapshot records the project and the event for the
   * executor's context.
   */
  fun request(event: InlineCompletionEvent = InlineCompletionEvent.DocumentChange(editor), allowModelCall: Boolean = true,
              logger: MLCompletionSessionEventsReporter? = null): TestRequest {
    val inline = InlineCompletionRequest(event, file, editor, document, caret, caret)
    return TestRequest(MLCompletionParameters(inline, allowModelCall), logger ?: MLCompletionSessionEventsReporter(inline.requestId, null),
                       MLCompletionRequest.Snapshot(project, event))
  }
}

/**
 * Keeps the snapshot as its own property so TestExecutor.composeContext can hand it to
 * TestContext.
 */
class TestRequest(override val parameters: MLCompletionParameters, override val sessionLogger: MLCompletionSessionEventsReporter,
                  val snapshot: MLCompletionRequest.Snapshot) : MLCompletionRequest

class TestContext(override val requestSnapshot: MLCompletionRequest.Snapshot) : MLCompletionContext()

/** A language whose checker marks every "!!" as a critical error. */
object TestKit : MLCompletionLanguageKitBase() {
  /**
   * Fixed settings: strict mid-line invocation, a zero minimum length for the not-valuable filter,
   * and default filter and trigger model states.
   */
  override val languageSettings = object : MLCompletionLanguageSettings {
    override val multilinePolicy = MultilinePolicyType.SUITABLE
    override val muteFilters = false
    override val midLineInvocationPolicy = MidLineInvocationPolicy.STRICT
    override val minLengthForNotValuableFilter = 0
    override val filterModelState = FilterModelState.UseDefault
    override val triggerModelState = TriggerModelState.UseDefault
  }
  override val multilineSupporter = MLCompletionMultilineSupporter.ALWAYS
  override val stringLiteralSupporter = MLCompletionStringLiteralSupporter.EMPTY
  /**
   * Being DumbAware lets the platform use this enricher while indexes are being built.
   */
  override val suggestionEnricher: SuggestionEnricher = object : SuggestionEnricher, com.intellij.openapi.project.DumbAware {
    override fun enrich(editor: Editor, file: PsiFile, offset: Int, suggestion: String, suffix: String, aspects: Set<EnrichmentTool.Aspect>,
                        sessionLogger: MLCompletionSessionEventsReporter?, matchedSymbolsIndices: Set<Int>?) =
      SuggestionEnricher.Enrichment(Regex("!!").findAll(suggestion).map {
        CorrectnessError(TextRange(it.range.first, it.range.last + 1), Severity.CRITICAL, "unsafe.call")
      }.toList())
  }
}

/** Executes requests with a model that answers [answers] and counts its calls. */
class TestExecutor(private val answers: () -> List<String>, private val onCall: () -> Unit = {}) :
  MLCompletionRequestExecutor<TestContext, TestRequest>() {
  // One cache per executor, so a repeated request within a test can hit it while each new executor
  // starts empty.
  val cache = MLInlineCompletionCache()
  val modelCalls = AtomicInteger()

  // Every request gets a pipeline over TestKit that rejects proposals with critical errors.
  override suspend fun getPipelineProvider(request: TestRequest) =
    MLCompletionPipelineProvider { MLCompletionPostprocessingPipeline(TestKit, RedCodePolicy.PROHIBIT_CRITICAL_ERRORS) }

  override suspend fun getCaches(request: TestRequest) = cache

  override suspend fun composeContext(request: TestRequest) = TestContext(request.snapshot)

  override suspend fun createExecutionTask(request: TestRequest, context: TestContext, cacheKey: LightweightCacheKey) =
    object : MLCompletionTask<List<RawMLCompletionProposal>> {
      override val abortTimeout: Duration = 5.seconds
      override suspend fun execute(output: SendChannel<List<RawMLCompletionProposal>>) {
        // Counted before onCall and the answers run, so a call counts even if either of them
        // throws.
        modelCalls.incrementAndGet()
        onCall()
        // Scores fall by 0.1 per index: 1.0, 0.9, 0.8 and so on, so list order is score order.
        // From the eleventh answer on, scores reach zero or below.
        output.send(answers().mapIndexed { i, s -> RawMLCompletionProposal(s, 1.0 - i * 0.1) })
      }
    }
}
