/*
 * Tests TriggerModelManager with a stub ControlModelService and stub models. Each check builds a
 * request and asks the manager whether to invoke the completion model. It also captures the single
 * TriggerModelOutcome the session reporter emits. The stub's flags set silence, editor
 * suitability, random pass probability and whether a model is loaded, so each test can force one
 * bypass reason or a plain score decision.
 */
package com.intellij.ml.inline

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.ml.inline.completion.impl.MLCompletionRequest
import com.intellij.ml.inline.completion.impl.control.ControlModel
import com.intellij.ml.inline.completion.impl.control.ControlModelBypassReason
import com.intellij.ml.inline.completion.impl.control.ControlModelLoadingState
import com.intellij.ml.inline.completion.impl.control.ControlModelParameters
import com.intellij.ml.inline.completion.impl.control.ControlModelPrediction
import com.intellij.ml.inline.completion.impl.control.ControlModelService
import com.intellij.ml.inline.completion.impl.control.trigger.TriggerModelManager
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionEventListener
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter
import com.intellij.ml.inline.completion.impl.diagnostic.SessionMessage
import com.intellij.ml.inline.completion.impl.diagnostic.TriggerModelOutcome
import com.intellij.ml.inline.completion.impl.diagnostic.addMLCompletionEventsListener
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.util.Disposer
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The trigger model: whether a request goes to the completion model, and the outcome it reports. */
class TriggerModelManagerTest {
  private val fixture = MLCompletionTestFixture("val x = <caret>\n")

  private class Service(
    val model: ControlModel?,
    override val randomPassProbability: Double = 0.0,
    val silent: Boolean = false,
    val suitable: Boolean = true,
  ) : ControlModelService {
    override val isSilent: () -> Boolean = { silent }
    // A null model makes the service report Loading instead of a loaded model.
    override val loadingState: ControlModelLoadingState = model?.let { ControlModelLoadingState.Loaded(it) } ?: ControlModelLoadingState.Loading
    override val editorKindSuitable: (EditorKind) -> Boolean = { suitable }
  }

  private fun model(score: Double) = object : ControlModel {
    // Every prediction is inferred with the given score and the same parameters, so only the score
    // differs between checks.
    override suspend fun predict(request: MLCompletionRequest) = ControlModelPrediction.Inferred(score, 3.milliseconds, ControlModelParameters(0.5, null, "m"))
  }

  /** Runs the manager and gives its answer and the outcome it reported. */
  private fun check(service: ControlModelService, enabled: Boolean = true, event: InlineCompletionEvent? = null): Pair<Boolean, TriggerModelOutcome> {
    val outcomes = mutableListOf<TriggerModelOutcome>()
    val listening = Disposer.newDisposable()
    // The cast expects every session message in this window to carry a TriggerModelOutcome, and
    // single() below expects exactly one per check.
    addMLCompletionEventsListener(MLCompletionEventListener { (it as? SessionMessage)?.payload?.let { p -> outcomes.add(p as TriggerModelOutcome) } }, listening)
    try {
      // The default event is a document change. Tests pass a DirectCall to model an explicit
      // invocation.
      val request = fixture.request(event ?: InlineCompletionEvent.DocumentChange(fixture.editor), logger = MLCompletionSessionEventsReporter(1, null))
      // The lambda supplies the enabled flag that the manager reads. runBlocking is needed because
      // shouldInvokeModel suspends.
      val pass = runBlocking { TriggerModelManager(request.sessionLogger, service) { enabled }.shouldInvokeModel(request) }
      return pass to outcomes.single()
    }
    finally {
      Disposer.dispose(listening)
    }
  }

  @Test
  fun `job - the model's score decides, and a score at the threshold passes`() {
    // The first value is the manager's answer. A score of 0.49 gives false, and the Used outcome
    // carries that score. A score of 0.5 gives true.
    val (skip, outcome) = check(Service(model(0.49)))
    assertFalse(skip)
    assertEquals(0.49, ((outcome as TriggerModelOutcome.Used).prediction).score)
    assertTrue(check(Service(model(0.5))).first)
  }

  @Test
  fun `bypass reasons win in order, and the model still runs so its prediction is reported`() {
    // Asserts that a bypass still lets the request through and still reports an inferred
    // prediction, then returns the bypass reason.
    fun reason(service: Service, enabled: Boolean = true, direct: Boolean = false): ControlModelBypassReason {
      val (pass, outcome) = check(service, enabled, if (direct) InlineCompletionEvent.DirectCall(fixture.editor) else null)
      assertTrue(pass)
      assertTrue(outcome.prediction is ControlModelPrediction.Inferred)
      return (outcome as TriggerModelOutcome.Bypassed).bypassReason
    }
    // Each line removes the condition that won on the line before, exposing the next one in order.
    // On a direct call, an unsuitable editor beats MUTED. Without that, a silent service on a
    // direct call gives MUTED. On a document change, a silent but disabled service gives SILENT. A
    // disabled service with pass probability 1.0 gives DISABLED, and an enabled one gives
    // RANDOM_PASS. The score is always 0.1, so the score never explains the pass.
    assertEquals(ControlModelBypassReason.UNSUITABLE_EDITOR, reason(Service(model(0.1), silent = true, suitable = false), direct = true))
    assertEquals(ControlModelBypassReason.MUTED, reason(Service(model(0.1), silent = true), direct = true))
    assertEquals(ControlModelBypassReason.SILENT, reason(Service(model(0.1), silent = true), enabled = false))
    assertEquals(ControlModelBypassReason.DISABLED, reason(Service(model(0.1), randomPassProbability = 1.0), enabled = false))
    assertEquals(ControlModelBypassReason.RANDOM_PASS, reason(Service(model(0.1), randomPassProbability = 1.0)))
  }

  @Test
  fun `a broken or loading model lets the request through, and a cancellation is not swallowed`() {
    val broken = object : ControlModel {
      // A model that throws still lets the request through, with reason ERROR and a Failed
      // prediction.
      override suspend fun predict(request: MLCompletionRequest): ControlModelPrediction = error("model file is damaged")
    }
    val (pass, outcome) = check(Service(broken))
    assertTrue(pass)
    assertEquals(ControlModelBypassReason.ERROR, (outcome as TriggerModelOutcome.Bypassed).bypassReason)
    assertTrue(outcome.prediction is ControlModelPrediction.Failed)

    // Service(null) has no loaded model and gives LOADING. The UNAVAILABLE_LANGUAGE service gives
    // the reason of the same name.
    assertEquals(ControlModelBypassReason.LOADING, (check(Service(null)).second as TriggerModelOutcome.Bypassed).bypassReason)
    assertEquals(ControlModelBypassReason.UNAVAILABLE_LANGUAGE,
                 (check(ControlModelService.UNAVAILABLE_LANGUAGE).second as TriggerModelOutcome.Bypassed).bypassReason)

    val cancelled = object : ControlModel {
      override suspend fun predict(request: MLCompletionRequest): ControlModelPrediction = throw CancellationException("typing went on")
    }
    // Unlike other exceptions, a cancellation from the model must propagate out of the manager
    // rather than become a bypass.
    assertThrows<CancellationException> { check(Service(cancelled)) }
  }
}
