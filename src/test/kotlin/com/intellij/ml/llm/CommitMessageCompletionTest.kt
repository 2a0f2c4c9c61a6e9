/*
 * Builds commit-message completion requests by hand and checks both what goes into the prompt and
 * when no request is sent at all. Each request rewrites Parser.kt with a nullable parameter and
 * makes the temporary directory the only VCS root. It also registers a log provider that reports
 * the branch "fix/parser" and the last commit, and gives the editor commit UI data that lists the
 * change to Parser.kt as included. The served client records every request in sent and streams a
 * canned answer. proposals() composes the context, fetches the variants and keeps the last text of
 * each stream. After each test, @AfterEach clears the served client and disposes the log
 * provider's registration.
 */
package com.intellij.ml.llm

import ai.grazie.client.GrazieServiceClient
import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.fullLine.vcs.CommitMessageFakeLanguage
import com.intellij.launcher.Host
import com.intellij.ml.inline.completion.execution.MLCompletionContext
import com.intellij.ml.inline.completion.impl.MLCompletionParameters
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.client.CloudCompletionClient
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKit
import com.intellij.ml.llm.vcs.completion.CommitMessagesClient
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.ProjectLevelVcsManager
import com.intellij.openapi.vcs.VcsRoot
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.ContentRevision
import com.intellij.openapi.vcs.changes.CurrentContentRevision
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.vcs.commit.CommitWorkflowUi
import com.intellij.vcs.log.DetailedLogData
import com.intellij.vcs.log.VcsCommitMetadata
import com.intellij.vcs.log.VcsLogProvider
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Commit message completion: the commit window's changes, the branch and the last commit go into the prompt. */
class CommitMessageCompletionTest {
  private val dir = Files.createTempDirectory("commit-message")
  private val project = Host.openProject(dir)
  /**
   * A copy-on-write list, because the served callback appends to it while the test body reads it.
   */
  private val sent = CopyOnWriteArrayList<GrazieServiceClient.Request>()
  private val registered = Disposer.newDisposable()

  @AfterEach
  fun cleanUp() {
    GrazieServiceClient.serveForTests(null)
    Disposer.dispose(registered)
  }

  /**
   * Builds a request for the commit-message kit from the typed message; the caret defaults to the
   * end of the message. Each call rewrites the source file and registers the log provider again
   * under the shared disposable.
   */
  private fun request(message: String, caret: Int = message.length): CloudCompletionRequest {
    val source = Files.writeString(dir.resolve("Parser.kt"), "fun parse(s: String?) = s!!.trim()\n")
    val sourceFile = LocalFileSystem.getInstance().findFileByNioFile(source)!!
    val root = LocalFileSystem.getInstance().findFileByNioFile(dir)!!
    // The temporary directory becomes the only VCS root, which is what the log provider is asked
    // about.
    ProjectLevelVcsManager.getInstance(project).allVcsRoots = arrayOf(VcsRoot(root))
    Host.application.registerExtension("com.intellij.logProvider", object : VcsLogProvider {
      override fun getCurrentBranch(root: VirtualFile) = "fix/parser"
      // The first block of the log holds one commit, and its full message is what the prompt shows
      // as the last commit message.
      override fun readFirstBlock(root: VirtualFile, commitCount: () -> Int) = DetailedLogData(listOf(object : VcsCommitMetadata {
        override val fullMessage = "Add the parser"
      }))
    }, registered)
    // The before side holds the old, non-null version of parse. The after side reads the file's
    // current content, so the diff in the prompt is between the two versions of parse.
    val before = object : ContentRevision {
      override val file = FilePath(source.toString())
      override val content = "fun parse(s: String) = s.trim()\n"
    }
    val editor = EditorImpl(DocumentImpl(message), project)
    editor.caretModel.moveToOffset(caret)
    // The commit window is attached to the editor under CommitWorkflowUi.KEY. Only includedChanges
    // holds anything: the one change to Parser.kt.
    editor.putUserData(CommitWorkflowUi.KEY, object : CommitWorkflowUi {
      override val displayedChanges = emptyList<Change>()
      override val includedChanges = listOf(Change(before, CurrentContentRevision(FilePath(source.toString()))))
      override val includedUnversionedFiles = emptyList<FilePath>()
    })
    val inline = InlineCompletionRequest(InlineCompletionEvent.DocumentChange(editor), PsiFile(sourceFile, project), editor, editor.document, caret, caret)
    // The request is built directly with the commit-message kit, not resolved through
    // CloudCompletionRequest.of.
    return CloudCompletionRequest(MLCompletionParameters(inline), MLCompletionSessionEventsReporter(inline.requestId, null),
                                  CloudCompletionLanguageKit.get(CommitMessageFakeLanguage)!!)
  }

  @Suppress("UNCHECKED_CAST")
  private suspend fun proposals(request: CloudCompletionRequest): List<String>? {
    // The cast is unchecked because the client's context type is not known here. assertSame then
    // pins the client to the CommitMessagesClient object.
    val client = CloudCompletionClient.get(request) as CloudCompletionClient<MLCompletionContext>
    assertSame(CommitMessagesClient, client)
    val context = client.composeContext(request) ?: return null
    return client.getVariants(context)!!.map { it.data.toList().last().text }
  }

  @Test
  fun `job - the proposal continues the typed message from the branch, the last commit and the diff of the included changes`() = runBlocking<Unit> {
    GrazieServiceClient.serveForTests(GrazieServiceClient.Served(emptyList(), emptyList()) {
      sent.add(it)
      flowOf("Fix ", "the null check")
    })
    // The answer streams "Fix " and then "the null check", and the proposal is only the
    // continuation after the typed "Fix ".
    assertEquals(listOf("the null check"), proposals(request("Fix ")))
    // Exactly one request went out; the texts of its chat messages are joined into one prompt
    // string for the checks below.
    val prompt = sent.single().chat!!.messages.joinToString("\n") { it.text }
    assertTrue("Current branch: fix/parser" in prompt && "Last commit message: Add the parser" in prompt, prompt)
    assertTrue("-fun parse(s: String) = s.trim()" in prompt && "+fun parse(s: String?) = s!!.trim()" in prompt, prompt)
    // The prompt ends with the typed text in a fenced block, trailing space included.
    assertTrue(prompt.endsWith("The user has typed:\n```\nFix \n```"), prompt)
  }

  @Test
  fun `no request is sent with the caret inside the message, with a message too long, or for an answer that drops the typed text`() = runBlocking<Unit> {
    GrazieServiceClient.serveForTests(GrazieServiceClient.Served(emptyList(), emptyList()) {
      sent.add(it)
      flowOf("Refactor the parser")
    })
    // With the caret at 3, inside "Fix it", no context is composed and the result is null.
    assertNull(proposals(request("Fix it", caret = 3)))
    // The message is "word " repeated 1400 times, or 7000 characters; for it the result is an
    // empty list.
    assertEquals(emptyList<String>(), proposals(request("word ".repeat(1400))))
    // Nothing was sent for either of the two requests above.
    assertTrue(sent.isEmpty())
    // This time a request goes out, but the answer "Refactor the parser" does not continue the
    // typed "Fix ", so no proposal is kept.
    assertEquals(emptyList<String>(), proposals(request("Fix ")))
  }
}
