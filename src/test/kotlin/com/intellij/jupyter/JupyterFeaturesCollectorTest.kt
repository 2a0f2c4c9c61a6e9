/*
 * Tests the notebook usage collector through the events it records. logged clears the event
 * buffer, runs the block, and keeps only events of the jupyter.features group. The collector's
 * calls are compared field by field against what lands in that buffer. The checks cover
 * registration, field mapping, duration and count transforms, the table-type validation rule, and
 * screen-scale buckets.
 */
package com.intellij.jupyter

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.jupyter.core.fus.JupyterFeaturesCollector
import com.intellij.jupyter.core.fus.JupyterFusScreenScale
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.nbformat.MimeType
import com.intellij.launcher.Host
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.time.ZonedDateTime

/** The notebook usage collector's events and the validation rules they rest on. */
class JupyterFeaturesCollectorTest {
  private fun logged(block: () -> Unit): List<EventLogGroup.LoggedEvent> {
    // Host.application is read before the buffer is cleared, so anything its first access sets up
    // happens outside the captured block.
    Host.application
    EventLogGroup.events.clear()
    block()
    return EventLogGroup.events.filter { it.groupId == "jupyter.features" }
  }

  @Test
  fun `the collector is registered and its events carry their fields`() {
    // Exactly one counter-usage collector extension ends in JupyterFeaturesCollector, and it names
    // this implementation class.
    assertEquals(listOf("com.intellij.jupyter.core.fus.JupyterFeaturesCollector"),
                 Host.application.plugin.extensions("com.intellij.statistics.counterUsagesCollector").map { it["implementationClass"] }
                   .filter { it!!.endsWith("JupyterFeaturesCollector") })
    val start = ZonedDateTime.parse("2026-01-01T10:00:00Z")
    val events = logged {
      JupyterFeaturesCollector.notebookOpened("4.5", 100, 10, 6, 3, 1, 7, 5, 9, 2)
      JupyterFeaturesCollector.executionFinish(JupyterExecutionStatus.OK, MimeType.TEXT_HTML, "pandas.DataFrame", start, start.plusSeconds(3))
      JupyterFeaturesCollector.executionFinishError(com.intellij.jupyter.core.fus.JupyterErrorType.TIMEOUT, null, start)
      JupyterFeaturesCollector.jupyterPackageInstallResult(com.intellij.jupyter.core.fus.JupyterInstallSource.KERNEL, true)
    }
    val opened = events.first { it.eventId == "notebook.opened" }.data
    // The logged counts 8, 8 and 4 match none of the numbers passed in, so the collector
    // transforms counts before logging them.
    assertEquals(mapOf("cell_import_count" to 8, "cell_data_wrangler_count" to 8, "cell_visualization_count" to 4), 
                 opened.filterKeys { it in setOf("cell_import_count", "cell_data_wrangler_count", "cell_visualization_count") })
    // The 3-second run is logged as 2048 ms rather than 3000, so durations are bucketed, not
    // exact.
    assertEquals(mapOf("status" to "OK", "mimeType" to "TEXT_HTML", "tableType" to "pandas.DataFrame", "execution_duration_ms" to 2048L),
                 events.first { it.eventId == "execution.finished" }.data)
    // The error event carries only the type and a duration of 0 ms when just a start time is
    // given.
    assertEquals(mapOf("type" to "TIMEOUT", "execution_duration_ms" to 0L), events.first { it.eventId == "execution.finished.error" }.data)
    assertEquals(mapOf("isSuccess" to true, "resultType" to "KERNEL"), events.first { it.eventId == "jupyter.install.package" }.data)
  }

  @Test
  fun `unknown table types are rejected by the table rule, and screen scales fall into the lower bucket`() {
    val start = ZonedDateTime.parse("2026-01-01T10:00:00Z")
    val events = logged {
      JupyterFeaturesCollector.executionFinish(JupyterExecutionStatus.ERROR, MimeType.TEXT_PLAIN, "my.secret.Frame", start, start)
      JupyterFeaturesCollector.onCefOutputUpdateError(true, 1.6f)
      JupyterFeaturesCollector.onCefOutputUpdateError(false, 3f)
      JupyterFeaturesCollector.onCefOutputUpdateError(false, 0.5f)
    }
    // A table type the rule doesn't know is replaced by the unmatched-rule marker instead of being
    // logged.
    assertEquals("validation.unmatched_rule", events.first { it.eventId == "execution.finished" }.data["tableType"])
    // Scale 1.6 falls to SCALE_150 below it, 3 to SCALE_ABOVE_200, and 0.5 to OTHER.
    assertEquals(listOf("SCALE_150", "SCALE_ABOVE_200", "OTHER"), events.filter { it.eventId == "jupyter.cell.cef.update.error" }.map { it.data["screenScale"] })
    // Exact scales of 1.0 and 2.0 map to their own buckets.
    assertEquals(JupyterFusScreenScale.SCALE_100, JupyterFusScreenScale.getCurrentScale(1.0f))
    assertEquals(JupyterFusScreenScale.SCALE_200, JupyterFusScreenScale.getCurrentScale(2.0f))
  }
}
