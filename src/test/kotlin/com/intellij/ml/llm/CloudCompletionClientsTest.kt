/*
 * Exercises the cloud completion clients and executor against a stub AI service. serveForTests
 * installs a handler that records each outgoing request and answers with a fixed flow. Resetting
 * it after each test leaves no service. Each test builds a CloudCompletionRequest from text with
 * an optional '|' caret marker, picks the client through CloudCompletionClient.get, composes its
 * context and reads the last streamed text of each variant. CloudCompletionExecutionTest runs a
 * whole request through CloudCompletionRequestExecutor twice to check the cache and the logged
 * stages.
 */
package com.intellij.ml.llm

import ai.grazie.client.GrazieServiceClient
import ai.grazie.model.llm.chat.v5.LLMChatMessage
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.task.id.taskId
import ai.grazie.model.task.library.v2.Default
import ai.grazie.gen.tasks.text.complete.oneLine.trfNlc.TextOneLineCompleteTaskDescriptor
import ai.grazie.gen.tasks.code.complete.mellum.CodeCompleteMellumTaskDescriptor
import ai.grazie.gen.tasks.code.complete.mellum.CodeCompleteMellumTaskParams
import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.launcher.Host
import com.intellij.ml.inline.completion.impl.MLCompletionParameters
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter
import com.intellij.ml.inline.completion.utils.StreamingParts
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.client.CloudCompletionClient
import com.intellij.ml.llm.completion.cloud.client.mainEditor.ChatCompletionClient
import com.intellij.ml.llm.completion.cloud.client.mainEditor.GrazieProCompletionClient
import com.intellij.ml.llm.completion.cloud.client.mainEditor.prompts.CompletionChatTemplate
import com.intellij.ml.llm.completion.cloud.client.mainEditor.prompts.OpenAICompletionTemplate
import com.intellij.ml.llm.completion.cloud.context.mainEditor.CloudCompletionContext
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKit
import com.intellij.ml.llm.terminal.completion.TerminalCompletionClient
import com.intellij.ml.llm.xdebugger.completion.XDebuggerClient
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XSourcePosition
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.jetbrains.plugins.terminal.block.prompt.lang.TerminalPromptLanguage
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Cloud clients: which one serves a request, what it asks the AI service, and what it proposes. */
class CloudCompletionClientsTest {
  private val dir = Files.createTempDirectory("cloud-clients")
  private val project = Host.openProject(dir)
  /**
   * Every request sent to the stub service, so tests can inspect prompt contents.
   */
  private val sent = CopyOnWriteArrayList<GrazieServiceClient.Request>()

  /**
   * Offers the given model profiles and, when textTask is true, the one-line text completion task.
   * Each request is recorded and answered with the answer strings, in order, as a flow.
   */
  private fun serve(vararg answer: String, profiles: List<String> = emptyList(), textTask: Boolean = false) =
    GrazieServiceClient.serveForTests(GrazieServiceClient.Served(profiles.map(::LLMProfileID),
                                                                 listOfNotNull(TextOneLineCompleteTaskDescriptor.taskId(Default.tag).takeIf { textTask })) {
      sent.add(it)
      flowOf(*answer)
    })

  @AfterEach
  fun refuse() = GrazieServiceClient.serveForTests(null)

  private fun request(text: String, kit: CloudCompletionLanguageKit, file: VirtualFile? = null): CloudCompletionRequest {
    // Opens the given file in an editor, or, with no file, builds a standalone editor over the
    // text.
    val editor = file?.let { FileEditorManager.getInstance(project).run { openFile(it, true); getEditor(it)!! } } ?: EditorImpl(DocumentImpl(text), project)
    // The first '|' marks the caret and is removed from the editor's document. Without a marker,
    // the caret goes to the end of the text. For "user.|na" the caret is at 5.
    val offset = text.indexOf('|').takeIf { it >= 0 }?.also { editor.document.replaceString(it, it + 1, "") } ?: text.length
    editor.caretModel.moveToOffset(offset)
    // Without a file, the PSI comes from an empty none.txt written into the project folder.
    val psi = PsiFile(file ?: LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(dir.resolve("none.txt"), ""))!!, project)
    val inline = InlineCompletionRequest(InlineCompletionEvent.DirectCall(editor), psi, editor, editor.document, offset, offset)
    // A DirectCall with an empty selection at the caret.
    return CloudCompletionRequest(MLCompletionParameters(inline), MLCompletionSessionEventsReporter(inline.requestId, null), kit)
  }

  private suspend fun proposals(request: CloudCompletionRequest): List<String> {
    @Suppress("UNCHECKED_CAST")
    val client = CloudCompletionClient.get(request) as CloudCompletionClient<com.intellij.ml.inline.completion.execution.MLCompletionContext>
    // A null context yields no proposals. Otherwise only the text of the last streamed element of
    // each variant is kept.
    val context = client.composeContext(request) ?: return emptyList()
    return client.getVariants(context).orEmpty().map { it.data.toList().last().text }
  }

  @Test
  fun `job - terminal completion proposes the rest of the command the service answers, and nothing unless signed in`() = runBlocking<Unit> {
    // The text holds a prompt line and the typed command "git co". The terminal kit selects
    // TerminalCompletionClient, and with no stub service nothing is proposed.
    val request = request("~/project %\ngit co", CloudCompletionLanguageKit.get(TerminalPromptLanguage)!!)
    assertSame(TerminalCompletionClient, CloudCompletionClient.get(request))
    assertEquals(emptyList<String>(), proposals(request))

    // The stream "git com" then "mit -m" makes "git commit -m", and without the typed "git co"
    // that leaves "mmit -m". The user message must contain both the prompt line and the command.
    serve("git com", "mit -m")
    assertEquals(listOf("mmit -m"), proposals(request))
    val user = sent.single().chat!!.messages.filterIsInstance<LLMChatMessage.User>().single().text
    assertTrue("~/project %" in user && "git co" in user)

    // An answer that does not continue the typed command gives no proposal.
    serve("ls -la")
    assertEquals(emptyList<String>(), proposals(request))
  }

  @Test
  fun `job - debugger completion proposes an expression from the suspended source, percent signs included, and none when text follows the caret`() = runBlocking<Unit> {
    val source = Files.writeString(dir.resolve("Main.kt"), "fun main() {\n  val user = load() % 7\n  println(user)\n}\n")
    val position = object : XSourcePosition {
      override val file = LocalFileSystem.getInstance().findFileByNioFile(source)!!
      override val line = 2
    }
    // With a session installed, the plain-text request is expected to go to XDebuggerClient. The
    // session is cleared in finally so other tests see none.
    XDebuggerManager.getInstance(project).currentSession = object : XDebugSession {
      override val currentPosition = position
    }
    try {
      val kit = CloudCompletionLanguageKit.get(PlainTextLanguage.INSTANCE)!!
      val request = request("user.na", kit)
      assertSame(XDebuggerClient, CloudCompletionClient.get(request))
      // The answer "user.name" without the typed "user.na" leaves "me".
      serve("user.name")
      assertEquals(listOf("me"), proposals(request))
      assertTrue("  val user = load() % 7\n→  println(user)" in sent.single().chat!!.messages.last().text)

      sent.clear()
      // With the caret before "na", text follows the caret. The client proposes nothing and, as
      // the empty sent list shows, never contacts the service.
      assertEquals(emptyList<String>(), proposals(request("user.|na", kit)))
      assertTrue(sent.isEmpty())
    }
    finally {
      XDebuggerManager.getInstance(project).currentSession = null
    }
  }

  @Test
  fun `job - client selection follows the forced model, the text task, then the first offered model`() = runBlocking<Unit> {
    val file = LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(dir.resolve("notes.txt"), "Dear team,\n"))!!
    val request = request("Dear team,\n", CloudCompletionLanguageKit.get(PlainTextLanguage.INSTANCE)!!, file)
    // With no stub service, no client is available.
    assertNull(CloudCompletionClient.get(request))

    // Two models and the text task are offered. With the text-file setting off, the first model,
    // openai-gpt-4o-mini, serves. With completion.cloud.enableCompletionInTextFile on,
    // GrazieProCompletionClient serves instead.
    serve(profiles = listOf("openai-gpt-4o-mini", "openai-gpt-4o"), textTask = true)
    assertEquals("openai-gpt-4o-mini", CloudCompletionClient.get(request)!!.name)
    Registry.get("completion.cloud.enableCompletionInTextFile").setValue(true)
    try {
      assertSame(GrazieProCompletionClient, CloudCompletionClient.get(request))
    }
    finally {
      Registry.get("completion.cloud.enableCompletionInTextFile").setValue(false)
    }
    // A forced model the service does not offer makes selection throw IllegalArgumentException.
    // Each registry change is reset in finally so later tests see the defaults.
    Registry.get("completion.cloud.forceModelSelection").setValue("no-such-model")
    try {
      assertThrows<IllegalArgumentException> { runBlocking { CloudCompletionClient.get(request) } }
    }
    finally {
      Registry.get("completion.cloud.forceModelSelection").setValue("")
    }
  }

  @Test
  fun `job - a chat model gets the code around a caret marker and its answer loses the echoed line and the tags`() = runBlocking<Unit> {
    val file = LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(dir.resolve("calc.txt"), "fun sum(a: Int, b: Int) =\n  a + \n"))!!
    val request = request("fun sum(a: Int, b: Int) =\n  a + |\n", CloudCompletionLanguageKit.get(PlainTextLanguage.INSTANCE)!!, file)
    // The stub repeats the caret line "  a + " before "b" and ends with a closing tag. The client
    // must strip both and propose "b".
    serve("  a + b</completion>", profiles = listOf("openai-gpt-4o"))
    val client = CloudCompletionClient.get(request) as ChatCompletionClient
    assertEquals(listOf("b"), client.getVariants(client.composeContext(request)).map { it.data.toList().last().text })
    val user = sent.single().chat!!.messages.last().text
    // The code marks the caret with <INSERT_CODE_HERE>. The message ends by opening <completion>
    // with the current line up to the caret, which the answer above repeats.
    assertTrue("fun sum(a: Int, b: Int) =\n  a + <INSERT_CODE_HERE>\n" in user)
    assertTrue(user.endsWith("<completion>\n  a + "))
  }

  @Test
  fun `job - files of languages the completion model knows go to it, whose first line shows once the control model let it pass`() = runBlocking<Unit> {
    val file = LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(dir.resolve("Main.kt"), "val x = \n"))!!
    val kit = CloudCompletionLanguageKit.get(com.intellij.lang.Language.ANY)!!
    val request = request("val x = |\n", kit, file)
    // Offering only the code-complete task routes the Kotlin file to MellumClient. The stream is
    // JSON events: completion parts FIRST and REST, each followed by a filter event with a pass
    // probability.
    GrazieServiceClient.serveForTests(GrazieServiceClient.Served(emptyList(), listOf(CodeCompleteMellumTaskDescriptor.taskId(Default.tag))) {
      sent.add(it)
      flowOf("""{"type":"completion","part":"FIRST","content":"listOf(1,"}""", """{"type":"filter","part":"FIRST","filtered":true,"filterPassProbability":0.2}""",
             """{"type":"completion","part":"REST","content":"\n  2)"}""", """{"type":"filter","part":"REST","filtered":false,"filterPassProbability":0.9}""")
    })
    assertSame(com.intellij.ml.llm.completion.cloud.client.mainEditor.MellumClient, CloudCompletionClient.get(request))
    val client = CloudCompletionClient.get(request) as com.intellij.ml.llm.completion.cloud.client.mainEditor.MainEditorCloudCompletionClient
    val silent = client.getVariants(client.composeContext(request)!!)!!.single().data.toList()
    // In silent control mode, the first line and then the full two-line text are streamed even
    // though FIRST was filtered. The last element carries the REST pass probability, 0.9, and the
    // task parameters carry the text before the caret as the prefix.
    assertEquals(listOf("listOf(1,", "listOf(1,\n  2)"), silent.map { it.text })
    assertEquals(0.9, silent.last().details!![com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails.CLOUD_COMPLETION_PROBABILITY]!!, 1e-6)
    assertEquals("val x = ", (sent.single().taskParameters as CodeCompleteMellumTaskParams).prefix)

    // With the control model ON, the filtered first part leaves the variant's stream empty. The
    // setting is restored to SILENT in finally.
    kit.languageSettings.controlModelState = com.intellij.ml.inline.completion.impl.ControlModelState.ON
    try {
      assertEquals(emptyList<String>(), client.getVariants(client.composeContext(request)!!)!!.single().data.toList().map { it.text })
    }
    finally {
      kit.languageSettings.controlModelState = com.intellij.ml.inline.completion.impl.ControlModelState.SILENT
    }
  }

  @Test
  fun `the prompt keeps the code nearest the caret within its budget, and the answer stops where it closes more blocks than it opened`() = runBlocking<Unit> {
    // 1000 characters around the caret against a budget of 600. The kept code must begin with
    // "..." where it was cut, keep the caret marker followed by "y" text, and stay under 600
    // characters.
    val request = request("x".repeat(500) + "|" + "y".repeat(500), CloudCompletionLanguageKit.get(PlainTextLanguage.INSTANCE)!!)
    val prompt = OpenAICompletionTemplate(600).compose(request.languageKit, CloudCompletionContext.composeFrom(request)) as OpenAICompletionTemplate.Prompt
    val code = prompt.user.string.substringAfter("<code>\n").substringBefore("\n</code>")
    assertTrue(code.startsWith("...\nxxx") && code.contains("<INSERT_CODE_HERE>yyy") && code.length < 600)

    // The default post-processing does not count the first part's braces.
    val plain = object : CompletionChatTemplate.Prompt {
      override fun toChatMessage() = prompt.toChatMessage()
    }
    // Braces are counted from the second part on. " b() {" makes the balance +1, " c() }" brings
    // it to 0, and " d() }" would make it -1, so the output stops after " c() }".
    val parts = listOf("if (a) {", " b() {", " c() }", " d() }", " e() }").map { StreamingParts.Line(it) }
    assertEquals(listOf("if (a) {", " b() {", " c() }"), plain.postProcess(request.languageKit, flowOf(*parts.toTypedArray())).map { it.content }.toList())
    // Fed an empty builder and "{", the default criterion must return false for four calls and
    // stop on the fifth, so takeWhile over 1..6 keeps 4.
    assertEquals(4, CompletionChatTemplate.Stopping.DEFAULT.getCriterion().let { c -> (1..6).takeWhile { !c.shouldStop(StringBuilder(), "{") }.size })
  }
}

/** The cloud request executor: context, trigger model, the client's stream, the pipeline and the cache. */
class CloudCompletionExecutionTest {
  /**
   * Its own temporary project, separate from the clients test's project.
   */
  private val dir = Files.createTempDirectory("cloud-execution")
  private val project = Host.openProject(dir)

  @AfterEach
  fun refuse() = GrazieServiceClient.serveForTests(null)

  @Test
  fun `job - a request runs through context, client and pipeline, and a repeat is served from the project's cache`() = runBlocking<Unit> {
    val file = LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(dir.resolve("calc.txt"), "val total = \n"))!!
    val editor = FileEditorManager.getInstance(project).run { openFile(file, true); getEditor(file)!! }
    // Offset 12 is the end of "val total = ", just before the newline.
    editor.caretModel.moveToOffset(12)
    val events = CopyOnWriteArrayList<com.intellij.ml.inline.completion.impl.diagnostic.SessionMessagePayload>()
    val listening = com.intellij.openapi.util.Disposer.newDisposable()
    com.intellij.ml.inline.completion.impl.diagnostic.addMLCompletionEventsListener({ e ->
      (e as? com.intellij.ml.inline.completion.impl.diagnostic.SessionMessage)?.let { events.add(it.payload) }
    }, listening)
    var calls = 0
    // Only a chat model is offered, so the chat client serves. calls counts how often the service
    // is contacted.
    GrazieServiceClient.serveForTests(GrazieServiceClient.Served(listOf(LLMProfileID("openai-gpt-4o")), emptyList()) {
      calls++
      flowOf("val total = a + b</completion>")
    })
    try {
      // A fresh request is built each time, so the single service call can only come from the
      // executor's cache.
      fun request() = CloudCompletionRequest.of(InlineCompletionRequest(InlineCompletionEvent.DirectCall(editor), PsiFile(file, project), editor,
                                                                        editor.document, 12, 12))!!
      val client = CloudCompletionClient.get(request()) as ChatCompletionClient
      val executor = com.intellij.ml.llm.completion.cloud.execution.CloudCompletionRequestExecutor(client)
      // The answer repeats "val total = " before the caret and ends with a tag. The suggestion
      // keeps only "a + b".
      assertEquals("a + b", executor.run(request())!!.suggestion)
      assertEquals("a + b", executor.run(request())!!.suggestion)
      assertEquals(1, calls)
      val kinds = events.map { it.javaClass.simpleName }
      // The logged payload kinds show that each stage ran: trigger bypass, context, pipeline
      // start, results and the cache addition. The list is printed if the assertion fails.
      assertTrue(kinds.containsAll(listOf("Bypassed", "ContextMessage", "PipelineStartsWith", "ResultProposals", "AddCachedProposals")), kinds.toString())
    }
    finally {
      com.intellij.openapi.util.Disposer.dispose(listening)
    }
  }
}
