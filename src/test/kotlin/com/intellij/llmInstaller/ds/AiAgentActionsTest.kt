/*
 * Tests that AiAgentPromo replays only its last message, and that the two notebook AI actions
 * registered through extension points open the AI hub in its not-installed state. It reuses the
 * popup and Swing-thread helpers from LLMInstallerTest. The after-each hook closes leftover
 * popups, so one test's popup does not make another test's singleOrNull lookup fail.
 */
package com.intellij.llmInstaller.ds

import com.intellij.dataWrangler.llm.AICommandAction
import com.intellij.dataspell.jupyter.customCells.visualization.actions.OpenAiChatAction
import com.intellij.launcher.Host
import com.intellij.llmInstaller.api.AiAgentPromo
import com.intellij.llmInstaller.ds.actions.DataWranglerAgentCommandAction
import com.intellij.llmInstaller.ds.actions.VisualizationCellAiCommandAction
import com.intellij.llmInstaller.edt
import com.intellij.llmInstaller.openPopups
import com.intellij.llmInstaller.ui.hub.states.AIHubNotInstalled
import com.intellij.llmInstaller.waitFor
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import java.nio.file.Files
import javax.swing.JPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Agent promo messages and AI actions for notebooks. */
class AiAgentActionsTest {
  private val project = Host.openProject(Files.createTempDirectory("llm-actions"))
  private val event = AnActionEvent(Host.dataContext(project, null), Presentation())

  @AfterEach
  fun closePopups() {
    edt { openPopups().forEach { it.dispose() } }
  }

  @Test
  fun `agent promo keeps only the newest message for new subscribers`() {
    val promo = AiAgentPromo.getInstance(project)
    runBlocking {
      promo.emit("first")
      promo.emit("second")
      // A replay cache holding only "second" shows that the flow keeps one message.
      assertEquals(listOf("second"), promo.messages.replayCache)
      // first() gets the replayed value without waiting for a new emit, and the 5-second timeout
      // fails the test instead of hanging if nothing is replayed.
      assertEquals("second", withTimeout(5_000) { promo.messages.first() })
    }
  }

  @Test
  fun `notebook AI actions are registered and, with no AI plug-in, open the hub to install it`() {
    // single also asserts that exactly one such extension is registered.
    val wrangler = AICommandAction.EP_NAME.extensionList.filterIsInstance<DataWranglerAgentCommandAction>().single()
    assertEquals(DataSpellLLMInstallerBundle.message("data.wrangler.transform.with.ai.command.action.name"), wrangler.name)
    assertTrue(wrangler.isAvailable(project))
    wrangler.perform(event)
    // singleOrNull gives null while zero or several popups are open, so waitFor keeps polling
    // until exactly one is open.
    assertTrue(waitFor { openPopups().singleOrNull() }.hubState is AIHubNotInstalled)
    // Closes the first popup, so the chart action's wait sees only its own popup.
    edt { openPopups().forEach { it.dispose() } }

    val chart = OpenAiChatAction.EP_NAME.extensionList.filterIsInstance<VisualizationCellAiCommandAction>().single()
    assertEquals(DataSpellLLMInstallerBundle.message("jupyter.visualization.cell.action.link"), chart.name)
    // The chart action launches work in this scope. SupervisorJob keeps one child's failure from
    // cancelling the others, and the finally block cancels whatever is still running.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    try {
      chart.perform(event, scope, JPanel())
      assertTrue(waitFor { openPopups().singleOrNull() }.hubState is AIHubNotInstalled)
    }
    finally {
      scope.cancel()
    }
  }
}
