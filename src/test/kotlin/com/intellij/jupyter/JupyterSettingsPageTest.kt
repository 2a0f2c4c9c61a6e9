/*
 * Checks that the notebook settings page listed under "jupyter.general.settings" builds a Swing
 * panel whose check boxes and scale field write into the JupyterSettings instance when applied.
 * The listener is subscribed before any box is touched, and it keeps clones of both sides, so the
 * test sees one before/after pair taken at apply time. The shared event log is cleared just before
 * apply, so the statistics assertions look only at what apply itself logged.
 */
package com.intellij.jupyter

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.jupyter.core.editor.settings.JUPYTER_SETTINGS_TOPIC
import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.editor.settings.JupyterSettingsListener
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.launcher.Host
import com.intellij.ui.components.JBCheckBox
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Container
import java.nio.file.Path
import javax.swing.JTextField

/** The notebook settings page. */
class JupyterSettingsPageTest {
  /**
   * Walks the component tree depth first: each child comes before its own descendants, and a
   * component that is not a Container adds only itself.
   */
  private fun Container.all(): List<java.awt.Component> = components.flatMap { listOf(it) + ((it as? Container)?.all() ?: emptyList()) }

  @Test
  fun `the page opens from the settings list, edits the renamed properties and publishes before and after on apply`(@TempDir dir: Path) {
    val project = Host.openProject(dir)
    assertTrue("jupyter.general.settings" in Host.configurableEntries())
    val page = Host.configurable(project, "jupyter.general.settings")
    val panel = page.createComponent()!! as Container
    val settings = JupyterSettings.getInstance()
    val changes = mutableListOf<Pair<JupyterSettings, JupyterSettings>>()
    project.application.messageBus.connect().subscribe(JUPYTER_SETTINGS_TOPIC, JupyterSettingsListener { before, after -> changes.add(before.clone() to after.clone()) })

    // Finds a check box by its localized label. single fails if no box or more than one box
    // carries that text.
    fun box(key: String) = panel.all().filterIsInstance<JBCheckBox>().single { it.text == JupyterBundle.message(key) }
    box("settings.show.add.cell.popup").isSelected = false
    box("settings.autorun.markdown").isSelected = false
    box("settings.remote.jupyter.variable.view").isSelected = true
    box("settings.notify.after.execution.prefix").isSelected = false
    val fields = panel.all().filterIsInstance<JTextField>()
    // The scale field is found by its current text "100", which is also the before value checked
    // below. A second field showing 100 would make single throw.
    fields.single { it.text == "100" }.text = "125"
    assertTrue(page.isModified())
    EventLogGroup.events.clear()
    page.apply()

    assertFalse(settings.showAddCellPopUp)
    assertFalse(settings.autoRunMarkdownCellOnFocusLeave)
    assertTrue(settings.remoteVariableView)
    assertEquals(125, settings.markdownScalePercentage)
    // single requires that apply published exactly one change on the topic.
    val (before, after) = changes.single()
    assertTrue(before.showAddCellPopUp && before.markdownScalePercentage == 100 && !before.remoteVariableView)
    assertFalse(after.showAddCellPopUp)
    val events = EventLogGroup.events.map { it.eventId to it.data }
    // The value is 60L, not 60, because map equality compares boxed values, and an Int 60 does not
    // equal a Long 60.
    assertTrue("jupyter.cell.finished.notification.setting.changed" to mapOf("changedTo" to false, "durationSeconds" to 60L) in events, "$events")
    assertTrue(events.any { it.first == "inline.values.setting.changed" })
  }
}
