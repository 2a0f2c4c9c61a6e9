package com.intellij.profiler

import com.intellij.launcher.Host
import com.intellij.profiler.api.monitor.CpuAndMemoryPanel
import com.intellij.profiler.api.monitor.JavaProcessMonitor
import com.intellij.openapi.util.Disposer
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The JVM CPU and memory monitor: samples a JVM through the monitor connection and charts them. */
class CpuAndMemoryMonitorTest {
  private val project = Host.openProject(Files.createTempDirectory("profiler-monitor"))

  @Test
  fun `monitor job - samples of this JVM go to the charts, grid lines get time labels, an unknown pid stops sampling`() {
    val pid = ProcessHandle.current().pid().toInt()
    // The monitor connection reads this JVM's own heap, which is never empty.
    assertTrue(JavaProcessMonitor.connect(pid) { it.memoryBean.heapMemoryUsage.used } > 0)

    val panel = CpuAndMemoryPanel(pid)
    try {
      panel.sample()
      panel.sample()
      // One heap point is stored per sample.
      assertEquals(2, panel.heap.data.size)
      // CPU is charted as a percentage, in 0 to 100.
      assertTrue(panel.heap.data.all { it.y > 0.0 } && panel.cpu.data.all { it.y in 0.0..100.0 })
      val chart = panel.charts[1].apply { setSize(600, 200) }
      val lines = chart.xLines().filter { it.paintLine }
      // Labels take the form minutes:seconds, such as "0:05".
      assertTrue(lines.isNotEmpty() && lines.all { it.label!!.matches(Regex("""\d+:\d\d""")) })

      // With a pid that does not match this JVM, the next sample clears the data and stops
      // sampling.
      panel.pid = Int.MAX_VALUE
      panel.sample()
      assertTrue(panel.heap.data.isEmpty())
    }
    finally {
      // Disposed in finally, so sampling stops even when an assertion fails.
      Disposer.dispose(panel)
    }
    // the launcher's action builds the dialog; without a display it closes at once and stops its sampling
    assertTrue(Host.runAction("CpuAndMemoryDemo", Host.dataContext(project, null)).presentation.isEnabled)
  }
}
