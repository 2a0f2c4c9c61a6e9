/*
 * Checks how cloud completion picks and configures a per-language kit, each test working in a
 * temporary project that Host opens for that test instance. A request made on a plain-text editor
 * resolves to the text kit. Settings built for a dialect whose base language is plain text share
 * that kit's on/off switch, while a language with no kit gets the universal kit only when a file
 * extension is supplied. The other tests cover the commit-message kit's experimental flag, the
 * group that a registered experiment connector assigns, registry-driven feature toggles and the
 * hidden policy action group. Every test that changes global registry values, settings state or
 * extensions puts them back in a finally block, so the next test starts from the defaults.
 */
package com.intellij.ml.llm

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.launcher.Host
import com.intellij.lang.Language
import com.intellij.ml.inline.completion.impl.kit.MultilinePolicyType
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.experiments.AIAExperimentFetcher
import com.intellij.ml.llm.completion.cloud.experiments.AIExperimentConnector
import com.intellij.ml.llm.completion.cloud.experiments.CommonExperiments
import com.intellij.ml.llm.completion.cloud.experiments.experiments
import com.intellij.ml.llm.completion.cloud.experiments.release
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionKitSettings
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKit
import com.intellij.ml.llm.completion.cloud.kit.universal.UniversalCloudCompletionKit
import com.intellij.ml.llm.completion.cloud.settings.CloudCompletionPolicy
import com.intellij.ml.llm.completion.cloud.settings.CloudCompletionSettings
import com.intellij.ml.llm.completion.cloud.settings.FeatureToggles
import com.intellij.ml.llm.experiments.AIAExperimentStatus
import com.intellij.ml.llm.nextEdits.language.NextEditLanguageSettings
import com.intellij.ml.llm.nextEdits.settings.NextEditSettings
import com.intellij.ml.llm.text.completion.cloud.TextCloudCompletionLanguageKit
import com.intellij.ml.llm.vcs.completion.CommitMessagesCloudCompletionKit
import com.intellij.fullLine.vcs.CommitMessageFakeLanguage
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiFile
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Cloud completion settings: language kits, per-language switches, experiments, feature toggles and the policy group. */
class CloudCompletionSettingsTest {
  /**
   * Each test instance gets its own temporary directory, which backs the project below and holds
   * the files the tests open.
   */
  private val dir = Files.createTempDirectory("cloud-settings")
  private val project = Host.openProject(dir)

  /**
   * Runs action with the registry key temporarily set to value and returns the action's result, so
   * an assertion can wrap the read, as in `withRegistry(key, "true") { kit.isExperimental }`. The
   * old value is restored in finally, even when the action throws.
   */
  private fun <T> withRegistry(key: String, value: String, action: () -> T): T {
    val entry = Registry.get(key)
    // The previous value is read in the same string form that setValue takes, so the restore
    // writes back exactly what was there.
    val old = entry.asString()
    entry.setValue(value)
    try {
      return action()
    }
    finally {
      entry.setValue(old)
    }
  }

  @Test
  fun `job - a request gets its language's kit, whose settings switch the language on and off by its root language`() {
    // "Dear team,\n" is 11 characters long, so offset 11 on the request below is the end of the
    // document.
    val path = dir.resolve("notes.txt").also { Files.writeString(it, "Dear team,\n") }
    val file = LocalFileSystem.getInstance().findFileByNioFile(path)!!
    // Opens the file in the project's editor manager and takes its editor; the non-null assertion
    // fails the test if no editor results.
    val editor = FileEditorManager.getInstance(project).run { openFile(file, true); getEditor(file)!! }
    val inline = InlineCompletionRequest(InlineCompletionEvent.DirectCall(editor), PsiFile(file, project), editor, editor.document, 11, 11)
    // The test needs of() to produce a request, and it needs that request's kit to be the text
    // kit.
    val kit = CloudCompletionRequest.of(inline)!!.languageKit
    assertTrue(kit is TextCloudCompletionLanguageKit)
    // Text files are experimental while the text-file toggle is off.
    assertTrue(kit.isExperimental)

    // Before any toggling, the text kit's settings report enabled.
    val settings = kit.languageSettings
    assertTrue(settings.isEnabled())
    // The anonymous dialect has PlainTextLanguage as its base. Switching off a fresh settings
    // object for the dialect makes the text kit's own settings report disabled, so both resolve to
    // one switch.
    val dialect = object : Language("TextDialect", "Text dialect", PlainTextLanguage.INSTANCE) {}
    try {
      CloudCompletionKitSettings(dialect, isEnabledByDefault = true).toggle(false)
      assertFalse(settings.isEnabled())
    }
    finally {
      // The switch is turned back on through the kit's settings object, because the dialect
      // settings only ever turned it off.
      settings.toggle(true)
    }

    val kotlin = object : Language("KotlinForCloudTest") {}
    // For a language with no kit of its own, a lookup by language alone returns null.
    assertNull(CloudCompletionLanguageKit.get(kotlin))
    // Adding the "kt" extension to the lookup yields the universal kit.
    val universal = CloudCompletionLanguageKit.get(kotlin, "kt")!!
    assertTrue(universal is UniversalCloudCompletionKit)
    // Even after toggle(false), the universal kit's settings are expected to stay enabled; the
    // finally block still turns the switch back on.
    universal.languageSettings.toggle(false)
    try {
      assertTrue(universal.languageSettings.isEnabled())
    }
    finally {
      universal.languageSettings.toggle(true)
    }
  }

  @Test
  fun `job - commit messages are experimental until the feature toggle and its unit-test or nightly condition hold`() {
    val kit = CloudCompletionLanguageKit.get(CommitMessageFakeLanguage)!!
    assertTrue(kit is CommitMessagesCloudCompletionKit)
    // The commit-message kit uses the SUITABLE multiline policy and counts as experimental by
    // default.
    assertEquals(MultilinePolicyType.SUITABLE, kit.languageSettings.multilinePolicy)
    assertTrue(kit.isExperimental)
    // The registry key alone is not enough outside nightly builds and unit tests.
    assertTrue(withRegistry("completion.cloud.enableCompletionInCommitMessage", "true") { kit.isExperimental })
  }

  @Test
  fun `job - an installation's experiment group sets up the kit settings, unless next edits serve the language`() {
    // This fresh language has no next-edit entry, so at first nothing stops the fetcher from
    // asking the connector.
    val language = object : Language("ExperimentLanguage") {}
    // The connector bean ties this language id to TestConnector by class name. Both extensions in
    // this test are registered under one disposable, so disposing it in finally unregisters them
    // together.
    val connector = AIExperimentConnector.Bean().apply { this.language = language.id; implementationClass = TestConnector::class.java.name }
    val registered = Disposer.newDisposable()
    Host.application.registerExtension("com.intellij.ml.llm.experimentConnector", connector, registered)
    try {
      // TestConnector puts every user into its single group, so the fetcher must return exactly
      // that group object.
      val group = AIAExperimentFetcher.getInstance()!!.getExperimentGroup(language)
      assertSame(CommonExperiments.JetSilentFilters, group)
      assertEquals(6, AIAExperimentStatus.getInstance().getGroupId(language.id))
      val settings = CloudCompletionKitSettings(language, isEnabledByDefault = true)
      // settingsSetup is called in the group's scope through with(group). The test expects it to
      // turn on muteFilters for this language's settings.
      with(group!!) { settings.settingsSetup() }
      assertTrue(settings.muteFilters)

      // Next edits are enabled globally, and this language gets a next-edit entry that is on by
      // default. After that, the fetcher returns no experiment group for it.
      val nextEdit = NextEditLanguageSettings().apply { this.language = language.id; enabledByDefault = true }
      Host.application.registerExtension("com.intellij.ml.llm.nextEditLanguage", nextEdit, registered)
      NextEditSettings.getInstance().state.enabled = true
      assertNull(AIAExperimentFetcher.getInstance()!!.getExperimentGroup(language))
    }
    finally {
      // The global next-edit switch is reset before the extensions are disposed, so later tests
      // see it off.
      NextEditSettings.getInstance().state.enabled = false
      Disposer.dispose(registered)
    }
  }

  /**
   * Answers any language id with one release whose user fraction is 1.0 and whose only group is
   * CommonExperiments.JetSilentFilters, so the group the fetcher picks does not depend on the
   * installation.
   */
  class TestConnector : AIExperimentConnector {
    override fun connect(languageId: String) = experiments(languageId) {
      release("2025.2") {
        userFraction = 1.0
        groups = listOf(CommonExperiments.JetSilentFilters)
      }
    }
  }

  @Test
  fun `feature toggles read strict values and fall back to the user's setting`() {
    // The forced-policy value lists its choices between brackets and stars one of them; the
    // starred RELAXED_V2 is the policy returned.
    assertEquals(MultilinePolicyType.RELAXED_V2, withRegistry("completion.cloud.forceMultiLinePolicy", "[SUITABLE|RELAXED_V2*]") { FeatureToggles.forcedMultiLinePolicy })
    // A value that cannot be parsed gives no forced policy, and reading it does not fail.
    assertNull(withRegistry("completion.cloud.forceMultiLinePolicy", "bogus") { FeatureToggles.forcedMultiLinePolicy })
    // Turns the user's text-completion setting off, so the cases below show when the registry
    // value overrides it.
    val state = CloudCompletionSettings.getInstance().state
    state.textCompletion = false
    try {
      // Only the exact value "true" counts. With "yes", the comments toggle stays off, matching
      // the user's setting.
      assertFalse(withRegistry("completion.cloud.allowInComments", "yes") { FeatureToggles.completionInCommentsEnabled })
      assertTrue(withRegistry("completion.cloud.allowInComments", "true") { FeatureToggles.completionInCommentsEnabled })
      // With text completion switched off in the registry, completion in comments is off even
      // while allowInComments is "true".
      assertFalse(withRegistry("completion.cloud.enableTextCompletion", "false") {
        withRegistry("completion.cloud.allowInComments", "true") { FeatureToggles.completionInCommentsEnabled }
      })
    }
    finally {
      // Restores the user's text-completion setting to on for later tests.
      state.textCompletion = true
    }
  }

  @Test
  fun `job - the completion policy group names the current policy and stays hidden`() {
    // Focused is set so that the group's text has a known policy name to show.
    CloudCompletionSettings.getInstance().state.policy = CloudCompletionPolicy.Focused
    try {
      // The data context carries the project but no file.
      val event = Host.runAction("AIHub.CompletionPolicy", Host.dataContext(project, null))
      assertTrue("Completion policy" in event.presentation.text!! && "Focused" in event.presentation.text!!)
      // The group's text names the current policy, but the group itself is not visible.
      assertFalse(event.presentation.isVisible)
    }
    finally {
      // Policy is set back to Balanced in finally.
      CloudCompletionSettings.getInstance().state.policy = CloudCompletionPolicy.Balanced
    }
  }
}
