/*
 * Tests the AI hub popup in its not-installed state, and the plugin installer behind it. The first
 * test opens the popup through its action, clicks enable, and expects a new popup that shows the
 * marketplace refusal. It then lets the marketplace serve both plugin ids and waits for the
 * restart text and the check icon in that same popup. The other tests feed results straight to
 * ErrorResultCollector and query the LLM plugin's installation customization. The file-level
 * helpers walk component trees and run code on the Swing thread, and the other installer tests
 * import them.
 */
package com.intellij.llmInstaller

import com.intellij.icons.AllIcons
import com.intellij.ide.plugins.PluginInstaller
import com.intellij.ide.plugins.marketplace.MarketplaceRequests
import com.intellij.ide.plugins.newui.PluginInstallationCustomization
import com.intellij.launcher.Host
import com.intellij.llmInstaller.api.AiPluginCoreConstants
import com.intellij.llmInstaller.ui.hub.AIHubPopup
import com.intellij.llmInstaller.ui.hub.states.AIHubNotInstalled
import com.intellij.llmInstaller.ui.hub.states.ErrorResultCollector
import com.intellij.ide.util.PropertiesComponent
import com.intellij.ui.popup.WizardPopup
import java.awt.Component
import java.awt.Container
import java.nio.file.Files
import javax.swing.JButton
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.SwingUtilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The "not installed" AI panel and install customization. */
class LLMInstallerTest {
  private val project = Host.openProject(Files.createTempDirectory("llm-installer"))

  @Test
  fun `enable installs through the marketplace, whose refusal shows the error and a served install the restart`() {
    val installer = UnifiedAIPluginsInstaller.getInstance()
    // This requires that nothing earlier in the run has started an install on this installer.
    assertEquals(PluginInstallationState.NotStarted, installer.assistantInstallationResult.value)
    Host.runAction("AIHubPopupAction", Host.dataContext(project, null))
    val popup = openPopups().last()
    assertTrue(popup.hubState is AIHubNotInstalled)
    // Components are read through edt, so Swing state is only touched on the event dispatch
    // thread.
    val button = edt { components<JButton>(popup.getContent()).single { it.text == LLMInstallerBundle.message("ai.hub.enable.button") } }
    assertTrue(edt { button.isVisible })
    // No licence is held, so the free tier is not offered: only the plan description shows.
    val shownTexts = edt { components<JEditorPane>(popup.getContent()).filter { it.isShowing }.map(::plainText) }
    assertTrue("Start a trial or choose a plan after the restart." in shownTexts)
    assertFalse(shownTexts.any { "free tier" in it })

    edt { button.doClick() }
    // Enable closes this popup, so the following lookups use the newly opened one.
    assertTrue(popup.isDisposed)
    val reopened = openPopups().last()
    // The refusal text is formatted with an empty detail and trimmed, so the match needs only the
    // fixed part, whatever detail is appended.
    val refusal = LLMInstallerBundle.message("ai.hub.not.installed.error.marketplace", "")
    // The same pane later shows the restart text, so it is kept for the second phase.
    val pane = waitFor { components<JEditorPane>(reopened.getContent()).firstOrNull { refusal.trim() in plainText(it) } }
    assertTrue(iconShown(reopened, AllIcons.General.Error))
    assertFalse(iconShown(reopened, AllIcons.General.GreenCheckmark))
    // After the refusal, no visible button with the enable label remains.
    assertFalse(edt { components<JButton>(reopened.getContent()).any { it.text == button.text && it.isVisible } })
    assertTrue(PluginInstaller.getPluginsToInstallAfterRestart().isEmpty())

    // Only the test's own call lets the marketplace answer.
    MarketplaceRequests.getInstance().serveForTests(setOf(AiPluginCoreConstants.LLM_PLUGIN_ID, AiPluginCoreConstants.JUNIE_PLUGIN_ID))
    try {
      // installPlugins must return a job, and join waits until it finishes.
      runBlocking { installer.installPlugins()!!.join() }
      // takeIf turns the condition into null until it holds, which keeps waitFor polling.
      waitFor { plainText(pane).takeIf { LLMInstallerBundle.message("ai.hub.not.installed.restart") in it } }
      waitFor { iconShown(reopened, AllIcons.General.GreenCheckmark).takeIf { it } }
      assertFalse(iconShown(reopened, AllIcons.General.Error))
      // List equality also fixes the order: the LLM plugin first, then the Junie plugin.
      assertEquals(listOf(AiPluginCoreConstants.LLM_PLUGIN_ID, AiPluginCoreConstants.JUNIE_PLUGIN_ID),
                   PluginInstaller.getPluginsToInstallAfterRestart())
      assertTrue(PropertiesComponent.getInstance().getBoolean(AiAutoEnableManager.AI_ACTIVATION_NEEDED_PROPERTY, false))
    }
    finally {
      // Turns marketplace serving back off and closes every hub popup, so later tests start
      // without them.
      MarketplaceRequests.getInstance().serveForTests(null)
      edt { openPopups().forEach { it.dispose() } }
    }
  }

  @Test
  fun `installation results map to the restart flag and the pane text`() {
    val unknown = LLMInstallerBundle.message("ai.hub.not.installed.error.unknown")
    // Runs one result through a fresh collector whose flag starts at null and whose pane starts at
    // "before", and reports what changed.
    fun collect(result: Result<Boolean>): Pair<Boolean?, String> {
      val flag = MutableStateFlow<Boolean?>(null)
      val pane = JEditorPane("text/plain", "before")
      runBlocking { ErrorResultCollector(flag, pane).emit(result) }
      return flag.value to pane.text
    }
    // RestartRequired sets the flag to true and leaves the text alone. Failed sets it to false and
    // shows its message, or the unknown text when the message is null. success(false) behaves like
    // Failed(null). Any other exception changes neither.
    assertEquals(true to "before", collect(Result.failure(PluginInstallationOutcomeFailure.RestartRequired())))
    assertEquals(false to "refused", collect(Result.failure(PluginInstallationOutcomeFailure.Failed("refused"))))
    assertEquals(false to unknown, collect(Result.failure(PluginInstallationOutcomeFailure.Failed(null))))
    assertEquals(false to unknown, collect(Result.success(false)))
    assertEquals(null to "before", collect(Result.failure(IllegalStateException("other"))))
  }

  @Test
  fun `terms panel only on a fresh marketplace install, and a fresh install asks for activation`() {
    val customization = PluginInstallationCustomization.findPluginInstallationCustomization(AiPluginCoreConstants.LLM_PLUGIN_ID)!!
    // A license panel appears only for a marketplace install that is not an update.
    assertNotNull(customization.createLicensePanel(isMarketplace = true, update = false))
    assertNull(customization.createLicensePanel(isMarketplace = true, update = true))
    assertNull(customization.createLicensePanel(isMarketplace = false, update = false))

    val properties = PropertiesComponent.getInstance()
    // The flag is unset first, so the update call is seen to leave it unset before the fresh
    // install sets it.
    properties.unsetValue(AiAutoEnableManager.AI_ACTIVATION_NEEDED_PROPERTY)
    customization.beforeInstallOrUpdate(update = true)
    assertFalse(properties.getBoolean(AiAutoEnableManager.AI_ACTIVATION_NEEDED_PROPERTY, false))
    customization.beforeInstallOrUpdate(update = false)
    assertTrue(properties.getBoolean(AiAutoEnableManager.AI_ACTIVATION_NEEDED_PROPERTY, false))
  }

  private fun iconShown(popup: WizardPopup, icon: javax.swing.Icon): Boolean =
    edt { components<JLabel>(popup.getContent()).any { it.icon === icon && it.isVisible } }
}

/**
 * Keeps only the AI hub popups among all open wizard popups.
 */
internal fun openPopups(): List<AIHubPopup> = WizardPopup.getOpenPopups().filterIsInstance<AIHubPopup>()

/**
 * Breadth first: generateSequence yields the root level, then each next level of children, and
 * stops when a level is empty, because takeIf returns null. The levels are then flattened and
 * filtered by type.
 */
internal inline fun <reified T : Component> components(root: Component): List<T> =
  generateSequence(listOf(root)) { level -> level.flatMap { (it as? Container)?.components?.toList().orEmpty() }.takeIf { it.isNotEmpty() } }
    .flatten().filterIsInstance<T>().toList()

/**
 * Reads the whole document text and collapses each run of whitespace to one space, then trims, so
 * layout whitespace does not affect substring checks.
 */
internal fun plainText(pane: JEditorPane): String =
  pane.document.getText(0, pane.document.length).replace(Regex("\\s+"), " ").trim()

/**
 * Runs block on the event dispatch thread and returns its value. Off that thread, invokeAndWait
 * runs it there and runCatching carries any exception back, so getOrThrow rethrows it to the
 * caller.
 */
internal fun <T> edt(block: () -> T): T {
  if (SwingUtilities.isEventDispatchThread()) return block()
  var result: Result<T>? = null
  SwingUtilities.invokeAndWait { result = runCatching(block) }
  return result!!.getOrThrow()
}

/** Waits, letting the Swing thread run, until [block] gives a value. */
internal fun <T : Any> waitFor(block: () -> T?): T {
  // Polls every 20 ms for up to 10 seconds, running block on the Swing thread each time. check
  // throws IllegalStateException "Timed out" once the deadline passes.
  val deadline = System.currentTimeMillis() + 10_000
  while (true) {
    edt(block)?.let { return it }
    check(System.currentTimeMillis() < deadline) { "Timed out" }
    Thread.sleep(20)
  }
}
