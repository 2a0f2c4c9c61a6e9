/*
 * Tests the completion diagnostics window, session log reporting and the next-edit session report.
 * The window test fires events through a request's session logger, runs a TestExecutor, then finds
 * the request's entry in the filtering list and the text log; Clear empties the list. The second
 * test checks which trigger-model outcomes switch InlineCompletionLogsContainer to full logs. The
 * third drives NextEditSessionEventsReporter with a hand-set clock and collects its messages
 * through a listener that lives until a disposable is disposed. The local edt always goes through
 * invokeAndWait, which throws when called on the event dispatch thread, so it is only used from
 * the test thread.
 */
package com.intellij.ml.inline

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.logs.InlineCompletionLogsContainer
import com.intellij.launcher.Host
import com.intellij.lang.Language
import com.intellij.ml.inline.completion.impl.control.ControlModelBypassReason
import com.intellij.ml.inline.completion.impl.diagnostic.ClientSelected
import com.intellij.ml.inline.completion.impl.diagnostic.CompletionInvoked
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionEventListener
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditDiffContent
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditSessionEventsReporter
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditSessionFinishType
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditSessionFinished
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditSessionInvalidState
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditSessionMessage
import com.intellij.ml.inline.completion.impl.diagnostic.TriggerModelOutcome
import com.intellij.ml.inline.completion.impl.diagnostic.addMLCompletionEventsListener
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.MLCompletionLogItem
import com.intellij.openapi.util.Disposer
import java.awt.Component
import java.awt.Container
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JButton
import javax.swing.JList
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The diagnostics window, the session logs and the next-edit session report. */
class MLCompletionDiagnosticsTest {
  private val fixture = MLCompletionTestFixture("fun main() {\n  val x = <caret>\n}\n")

  /**
   * Depth first, with each component listed before its children.
   */
  private fun all(root: Component): List<Component> = listOf(root) + (root as? Container)?.components.orEmpty().flatMap { all(it) }

  private inline fun <reified T : Component> components(root: Component): List<T> = all(root).filterIsInstance<T>()

  private fun <T> edt(action: () -> T): T {
    var result: Result<T>? = null
    SwingUtilities.invokeAndWait { result = runCatching(action) }
    return result!!.getOrThrow()
  }

  private fun <T : Any> waitFor(action: () -> T?): T {
    // Up to 100 tries with 50 ms sleeps, about five seconds, before error throws
    // IllegalStateException.
    repeat(100) { edt(action)?.let { return it }; Thread.sleep(50) }
    error("Timed out")
  }

  @Test
  fun `job - the diagnostics window lists each request with its steps and logs its events as text`() = runBlocking {
    val window = Host.toolWindow(fixture.project, "ML Completion Diagnostics")
    val root = window.component
    // addNotify makes the tool window's component tree displayable, as if it had been added to a
    // shown window.
    edt { root.addNotify() }
    val request = fixture.request()
    request.sessionLogger.fire { CompletionInvoked(request.parameters.inlineRequest, Instant.now(), null) }
    request.sessionLogger.fire { ClientSelected("test client") }
    // The executor returns two proposals, "listOf(1)" and a blank one. The log later marks the
    // blank one as a blank proposal.
    TestExecutor({ listOf("listOf(1)", " ") }).run(request)

    @Suppress("UNCHECKED_CAST")
    val list = components<JList<*>>(root).first { it.model is com.intellij.ui.speedSearch.FilteringListModel<*> } as JList<MLCompletionLogItem>
    // Polls until this request's entry reaches SUCCEEDED, which covers the delay between the run
    // and the list update.
    val item = waitFor { (0 until list.model.size).map(list.model::getElementAt).firstOrNull { it.id == request.sessionLogger.requestId && it.state == MLCompletionLogItem.State.SUCCEEDED } }
    assertEquals("test client", item.client)
    assertEquals(MLCompletionLogItem.Results(2, 1), item.results)
    // Exactly one text area must exist across all the window's contents.
    val log = window.contentManager.contents.map { it.component }.flatMap { components<JTextArea>(it) }.single()
    waitFor { log.text.takeIf { "Client selected test client" in it && "  <- Blank proposal" in it && "Result proposals:\nlistOf(1)" in it } }

    // The Clear button is found by its tooltip.
    edt { components<JButton>(root).single { it.toolTipText == "Clear" }.doClick() }
    assertEquals(0, edt { list.model.size })
  }

  @Test
  fun `a random pass of the trigger model forces full session logs`() = runBlocking {
    val container = InlineCompletionLogsContainer()
    val logger = MLCompletionSessionEventsReporter(7, container)
    logger.fire { TriggerModelOutcome.Bypassed(ControlModelBypassReason.RANDOM_PASS, null) }
    val logs = container.awaitLogs().associate { it.field.name to it.data }
    // A random-pass bypass logs both fields and switches the container to full logs. A silent
    // bypass, below, logs without doing so.
    assertEquals(mapOf("trigger_pass" to true, "trigger_bypass_reason" to ControlModelBypassReason.RANDOM_PASS), logs)
    assertTrue(container.isFullLogs)

    val quiet = InlineCompletionLogsContainer()
    MLCompletionSessionEventsReporter(8, quiet).fire { TriggerModelOutcome.Bypassed(ControlModelBypassReason.SILENT, null) }
    quiet.awaitLogs()
    assertFalse(quiet.isFullLogs)
  }

  @Test
  fun `a next-edit session counts shown time without suppressions and marks itself invalid on impossible steps`() {
    val messages = CopyOnWriteArrayList<NextEditSessionMessage>()
    val listening = Disposer.newDisposable()
    addMLCompletionEventsListener(MLCompletionEventListener { (it as? NextEditSessionMessage)?.let(messages::add) }, listening)
    try {
      // now is a var captured by the anonymous Clock, so each assignment moves the time the
      // reporter reads.
      var now = 1_000L
      val clock = object : Clock() {
        override fun getZone() = ZoneOffset.UTC
        override fun withZone(zone: java.time.ZoneId?) = this
        override fun millis() = now
        override fun instant(): Instant = Instant.ofEpochMilli(now)
      }
      val reporter = NextEditSessionEventsReporter.of(object : Language("test-next-edit") {}, clock)
      reporter.onDiffComputed(1, 5, 2)
      // Timeline: computed at 1000 and shown at 1200 gives timeToShow 200. Shown from 1200 to 1500
      // (300) and from 2500 to 2600 (100) gives showTime 400. The lookup suppression from 1500 to
      // 2500 gives 1000.
      now = 1_200; reporter.onDiffShown(0, 5)
      now = 1_500; reporter.onSuppressedByLookup()
      now = 2_500; reporter.onUnsuppressedByLookup()
      now = 2_600; reporter.onDiffAccepted(0, 0, 5, 0, 3, 1, 1, 1, 1, 5, 2, "old", "new")
      // The second accept refers to diff 1, which was never shown, and raises the accepted count
      // to 2. This produces both invalid-state messages, in the asserted order.
      reporter.onDiffAccepted(1, 0, 5, 0, 3, 1, 1, 1, 1, 5, 2, "old", "new")
      now = 3_000; reporter.onSessionFinished(NextEditSessionFinishType.ACCEPTED)

      val finished = messages.map { it.payload }.filterIsInstance<NextEditSessionFinished>().single()
      assertEquals(200L, finished.timeToShow)
      assertEquals(400L, finished.showTime)
      assertEquals(1_000L, finished.suppressedByLookup)
      assertEquals(2, finished.acceptedDiffs)
      assertEquals(10, finished.insertedLength)
      // distinct, because both accepts carry the same old and new content.
      assertEquals(listOf(NextEditDiffContent("old", "new", 1, 1, 1, 1)), finished.acceptedDiffsContents.distinct())
      assertTrue(finished.invalid)
      assertEquals(listOf("Accepted more diffs than total", "Accepted diff was not shown"),
                   messages.map { it.payload }.filterIsInstance<NextEditSessionInvalidState>().map { it.message })
    }
    finally {
      // Disposing the disposable unregisters the listener, even if an assertion failed.
      Disposer.dispose(listening)
    }
  }
}
