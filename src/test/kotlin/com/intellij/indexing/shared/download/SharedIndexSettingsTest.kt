/*
 * Checks the download-consent store and the "shared-indexes-settings" configurable. On the store
 * side it covers defaults by index kind, replacement of decisions, saving to shared-indexes.xml, a
 * project-level override, and filtering of suggestions. On the page side it checks that a checkbox
 * reflects a stored decision and that Apply stores changes and publishes one rescan only when
 * something changed. The store is an application service shared by all tests, so it is reset
 * before each one. The edt and components helpers are also used by other tests in this package.
 */
package com.intellij.indexing.shared.download

import com.intellij.indexing.shared.download.IndexDownloadConsentDecision.ALLOWED
import com.intellij.indexing.shared.download.IndexDownloadConsentDecision.DENIED
import com.intellij.indexing.shared.download.IndexDownloadConsentDecision.UNKNOWN
import com.intellij.launcher.Host
import com.intellij.launcher.HostStateStore
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Disposer
import java.awt.Component
import java.awt.Container
import java.nio.file.Files
import javax.swing.JCheckBox
import javax.swing.SwingUtilities
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The Shared Indexes settings page and the download consent. */
class SharedIndexSettingsTest {
  private val project = Host.openProject(Files.createTempDirectory("shared-index-settings"))
  private val store = service<SharedIndexDownloadConsentStore>()
  private val disposable = Disposer.newDisposable()

  @BeforeEach
  fun resetStore() {
    store.reset()
  }

  @AfterEach
  fun dispose() {
    Disposer.dispose(disposable)
  }

  @Test
  fun `the settings page shows the remembered choices and Apply stores an edit and asks for a rescan`() {
    assertTrue("shared-indexes-settings" in Host.configurableEntries())
    // A DENIED decision appears as an unselected checkbox. The checkbox is found by the URL in its
    // text, and the page is built on the EDT.
    val key = IndexDownloadConsentDecisionKey("jdk", "http://127.0.0.1/jdk/17")
    store.setDecisionFor(key, DENIED)
    var rescans = 0
    project.messageBus.connect(disposable).subscribe(sharedIndexRescanTopic, SharedIndexRescanListener { rescans++ })

    val configurable = Host.configurable(project, "shared-indexes-settings")
    assertEquals("Shared Indexes", configurable.getDisplayName())
    val checkBox = edt {
      val component = configurable.createComponent()!!
      components<JCheckBox>(component).single { key.url in it.text }
    }
    assertFalse(checkBox.isSelected)

    configurable.apply()
    assertEquals(0, rescans, "an Apply without changes asks for no rescan")

    // Clicking the checkbox selects it, which marks the page modified. Apply then stores ALLOWED,
    // publishes exactly one rescan and clears the modified flag.
    edt { checkBox.doClick() }
    assertTrue(configurable.isModified())
    configurable.apply()
    assertEquals(ALLOWED, store.decisionFor(key, null))
    assertEquals(1, rescans)
    assertFalse(configurable.isModified())
    configurable.disposeUIResources()
  }

  @Test
  fun `consent defaults by kind, is stored as shared-indexes xml, and a project decision overrides it`() {
    val jdk = IndexDownloadConsentDecisionKey("jdk", "http://127.0.0.1/jdk")
    val maven = IndexDownloadConsentDecisionKey("maven", "http://127.0.0.1/maven")
    // With nothing stored, the project and jdk kinds are allowed and maven is not, and no maven
    // decision exists yet.
    assertTrue(store.isAllowedFor(IndexDownloadConsentDecisionKey("project", "http://127.0.0.1/p"), project))
    assertTrue(store.isAllowedFor(jdk, project))
    assertFalse(store.isAllowedFor(maven, project))
    assertFalse(store.isDecisionExists(maven))

    // Three decisions for the same key leave one entry, holding the last decision.
    store.setDecisionFor(maven, ALLOWED)
    store.setDecisionFor(maven, DENIED)
    store.setDecisionFor(maven, ALLOWED)
    assertEquals(listOf(maven), store.loadAllDecisions("maven"), "a new decision replaces the old one")
    assertTrue(store.isAllowedFor(maven, null))

    Host.application.saveSettings()
    // saveSettings writes the state, which is then read back from the "download-consent" entry of
    // shared-indexes.xml.
    val saved = HostStateStore.stored("shared-indexes.xml")["download-consent"] as IndexDownloadConsentState
    assertEquals(listOf(maven), saved.consentItems.map { it.toKey() })
    assertEquals(ALLOWED, saved.consentItems.single().download)

    val projectStore = project.service<SharedIndexProjectConsentStore>()
    // No application decision is stored for jdk, so its kind default is ALLOWED. The project state
    // denies it, which overrides that default only when the project is passed.
    projectStore.loadState(IndexDownloadConsentState().apply {
      consentItems.add(IndexDownloadConsentItem().apply { kind = jdk.kind; url = jdk.url; download = DENIED })
    })
    try {
      assertEquals(DENIED, store.decisionFor(jdk, project))
      assertTrue(store.isDecisionOverriden(jdk, project))
      assertEquals(ALLOWED, store.decisionFor(jdk, null), "without a project the override does not apply")
      assertFalse(store.isDecisionOverriden(maven, project))

      val suggestions = listOf(SharedIndexSuggestion("jdk", jdk.url, "JDK 17"), SharedIndexSuggestion("maven", maven.url, "a"),
                               SharedIndexSuggestion("maven", maven.url, "b"), SharedIndexSuggestion("other", "x", "c"))
      // Order is kept. With the project, jdk is denied by the override and the "other" kind is not
      // allowed by default. Without a project, jdk is allowed again.
      assertEquals(listOf("a", "b"), store.filterAllowed(suggestions, project).map { it.presentableName })
      assertEquals(listOf("JDK 17", "a", "b"), store.filterAllowed(suggestions, null).map { it.presentableName })
    }
    finally {
      // The project state is emptied in finally, so no override outlives this test.
      projectStore.loadState(IndexDownloadConsentState())
    }
    assertEquals(UNKNOWN, getProjectSpecificDecision(jdk, project))
  }
}

/**
 * Runs block on the EDT and waits for it. runCatching captures any exception so it is rethrown on
 * the calling thread, instead of reaching the caller wrapped by invokeAndWait. This must not be
 * called from the EDT itself, because invokeAndWait refuses that.
 */
internal fun <T> edt(block: () -> T): T {
  var result: Result<T>? = null
  SwingUtilities.invokeAndWait { result = runCatching(block) }
  return result!!.getOrThrow()
}

/**
 * Walks the tree level by level, and ifEmpty ends the walk at the first level with no children.
 * For example, a panel holding two checkboxes gives the levels [panel] and [checkbox, checkbox],
 * and both checkboxes are returned. The root itself is included if it is a T.
 */
internal inline fun <reified T : Component> components(root: Component): List<T> =
  generateSequence(listOf(root)) { level -> level.flatMap { (it as? Container)?.components?.toList().orEmpty() }.ifEmpty { null } }
    .flatten().filterIsInstance<T>().toList()
