/*
 * Drives the cloud inline completion provider through the host's "call inline completion" action,
 * on a Kotlin file whose caret sits at offset 23, right after `val x = `. Before a license and a
 * completion service are set up, the provider reports disabled and the action only shows a "No
 * suggestion" notification. With both in place, the streamed answer is inserted. The second test
 * replaces the whole client with a mock, and @AfterEach removes it after every test. The last test
 * is ordered to run last because it sends the shared availability service into skipping cloud
 * requests, which any test after it would run into.
 */
package com.intellij.ml.llm

import ai.grazie.client.GrazieServiceClient
import ai.grazie.gen.tasks.code.complete.mellum.CodeCompleteMellumTaskDescriptor
import ai.grazie.model.task.id.taskId
import ai.grazie.model.task.library.v2.Default
import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionProvider
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestion
import com.intellij.launcher.Host
import com.intellij.ml.inline.completion.impl.StreamingProposal
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.client.mainEditor.MainEditorCloudCompletionClient
import com.intellij.ml.llm.completion.cloud.client.CloudCompletionClient
import com.intellij.ml.llm.completion.cloud.context.mainEditor.CloudCompletionContext
import com.intellij.ml.llm.completion.cloud.execution.CloudAvailabilityService
import com.intellij.ml.llm.completion.cloud.inline.CloudInlineCompletionProvider
import com.intellij.ml.llm.completion.cloud.inline.INDICATOR_KEY
import com.intellij.ml.llm.completion.cloud.kit.universal.UniversalCloudCompletionKit
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiFile
import com.intellij.ui.LicensingFacade
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder

/** The cloud inline completion provider, as the host's "call inline completion" action asks it; the pause after failed selections comes last. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class CloudInlineCompletionProviderTest {
  private val dir = Files.createTempDirectory("cloud-provider")
  private val project = Host.openProject(dir)
  /**
   * The text is 12 characters of "fun main() {", a newline and "  val x = ", so offset 23 falls
   * just after "val x = " on the second line.
   */
  private val file = LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(dir.resolve("Main.kt"), "fun main() {\n  val x = \n}\n"))!!
  private val editor = FileEditorManager.getInstance(project).run { openFile(file, true); getEditor(file)!! }.also { it.caretModel.moveToOffset(23) }

  @AfterEach
  fun unmock() = CloudCompletionClient.mockForTests(null)

  /**
   * Runs the action in the project's context and then waits for the last job the host has queued,
   * so the text returned includes any insertion. It needs the action to have queued at least one
   * job, since last() throws on an empty list.
   */
  private fun callAction(): String {
    Host.runAction("CallInlineCompletionAction", Host.dataContext(project, file))
    runBlocking { Host.pendingWork.last().join() }
    return editor.document.text
  }

  @Test
  fun `job - the universal kit serves a Kotlin file, whose completion waits for sign-in and then inserts the service's answer`() {
    val inline = InlineCompletionRequest(InlineCompletionEvent.DirectCall(editor), PsiFile(file, project), editor, editor.document, 23, 23)
    assertTrue(CloudCompletionRequest.of(inline)!!.languageKit is UniversalCloudCompletionKit)
    // Exactly one inline completion provider may be registered; single() fails the test otherwise.
    val provider = InlineCompletionProvider.EP_NAME.extensionList.single()
    assertTrue(provider is CloudInlineCompletionProvider)
    // Without a license or a served completion task, the provider is disabled: the action leaves
    // the text as it was and notifies "No suggestion".
    assertFalse(provider.isEnabled(InlineCompletionEvent.DirectCall(editor)))
    assertEquals("fun main() {\n  val x = \n}\n", callAction())
    assertEquals("No suggestion", Host.notifications.last().content)

    LicensingFacade.setForTests(object : LicensingFacade() {
      override val isEnterprise = false
    })
    // The served client offers the Mellum code-completion task under the default tag. It streams a
    // completion part with "listOf(3)" and then a filter record with filtered false and pass
    // probability 0.9, after which the test expects "listOf(3)" to be inserted after "val x = ".
    GrazieServiceClient.serveForTests(GrazieServiceClient.Served(emptyList(), listOf(CodeCompleteMellumTaskDescriptor.taskId(Default.tag))) {
      flowOf("""{"type":"completion","part":"FIRST","content":"listOf(3)"}""", """{"type":"filter","part":"FIRST","filtered":false,"filterPassProbability":0.9}""")
    })
    try {
      assertTrue(provider.isEnabled(InlineCompletionEvent.DirectCall(editor)))
      assertEquals("fun main() {\n  val x = listOf(3)\n}\n", callAction())
    }
    finally {
      // Both test hooks are cleared so that later tests see neither the license nor the served
      // stream.
      LicensingFacade.setForTests(null)
      GrazieServiceClient.serveForTests(null)
    }
  }

  @Test
  fun `job - the best of the client's proposals is inserted at the caret, with the indicator shown while they are awaited`() {
    // Set inside the client's suspend call and read after the action has finished.
    val indicatorSeen = AtomicBoolean(false)
    CloudCompletionClient.mockForTests(object : MainEditorCloudCompletionClient {
      override val name = "test client"
      override suspend fun composeContext(request: CloudCompletionRequest) = CloudCompletionContext.composeFrom(request)
      override suspend fun getVariants(context: CloudCompletionContext): List<StreamingProposal> {
        // The 700 ms delay keeps the request pending long enough that the test expects the
        // editor's indicator property to be true by the time it is read.
        delay(700)
        indicatorSeen.set(editor.contentComponent.getClientProperty(INDICATOR_KEY) == true)
        // Three proposals: a blank one, "listOf(1, 2)", and the same text with two trailing
        // spaces. The test expects "listOf(1, 2)" to be inserted and the session to count one
        // result proposal.
        return listOf(" ", "listOf(1, 2)", "listOf(1, 2)  ").map { StreamingProposal(flowOf(StreamingProposal.Data(it))) }
      }
    })
    assertEquals("fun main() {\n  val x = listOf(1, 2)\n}\n", callAction())
    assertTrue(indicatorSeen.get())
    // Takes the data of the most recent "session" event in the statistics log.
    val session = com.intellij.internal.statistic.eventLog.EventLogGroup.events.last { it.eventId == "session" }.data
    assertEquals(true, session["trigger_pass"])
    assertEquals(1, session["result_proposals"])
    // Once the completion is done, the indicator property on the editor's content component is
    // cleared.
    assertEquals(null, editor.contentComponent.getClientProperty(INDICATOR_KEY))
  }

  @Test
  @Order(Int.MAX_VALUE)
  fun `a proposal of several lines is not shown before other text of the line, and failed selections pause cloud completion`() = runBlocking<Unit> {
    // Offset 10 is just after "fun main()", where " {" still follows on the same line.
    editor.caretModel.moveToOffset(10)
    CloudCompletionClient.mockForTests(object : MainEditorCloudCompletionClient {
      override val name = "test client"
      override suspend fun composeContext(request: CloudCompletionRequest) = CloudCompletionContext.composeFrom(request)
      override suspend fun getVariants(context: CloudCompletionContext) = listOf(StreamingProposal(flowOf(StreamingProposal.Data("a: Int\n  b"))))
    })
    val provider = CloudInlineCompletionProvider()
    val request = InlineCompletionRequest(InlineCompletionEvent.DirectCall(editor), PsiFile(file, project), editor, editor.document, 10, 10)
    // The proposal spans two lines, and the caret has " {" after it on its line, so the provider
    // returns the Empty suggestion.
    assertSame(InlineCompletionSuggestion.Empty, provider.getSuggestion(request))

    // With the mock removed, the service starts out not skipping. After three more calls on the
    // same request, it reports that cloud completion should be skipped.
    CloudCompletionClient.mockForTests(null)
    assertFalse(CloudAvailabilityService.getInstance().shouldSkipDueToUnavailability())
    repeat(3) { provider.getSuggestion(request) }
    assertTrue(CloudAvailabilityService.getInstance().shouldSkipDueToUnavailability())
  }
}
