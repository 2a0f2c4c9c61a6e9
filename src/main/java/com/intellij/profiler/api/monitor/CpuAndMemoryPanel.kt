package com.intellij.profiler.api.monitor

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.profiler.profilerMessage
import com.intellij.ui.charts.Overlay
import com.intellij.ui.charts.XYLineChart
import com.intellij.ui.charts.XYLineDataset
import com.intellij.ui.charts.grid
import com.intellij.ui.charts.lineChart
import com.intellij.ui.charts.ranges
import com.intellij.util.ui.components.BorderLayoutPanel
import com.sun.tools.attach.VirtualMachineDescriptor
import java.awt.Color
import java.awt.Graphics2D
import java.awt.GridLayout
import javax.swing.JPanel
import javax.swing.Timer

/**
 * CPU load and heap of the JVM [pid], sampled each second through [JavaProcessMonitor] and drawn as two charts of the last
 * [seconds] seconds (-1: all samples).
 */
class CpuAndMemoryPanel(pid: Int) : BorderLayoutPanel(), Disposable {
  var pid: Int = pid
    set(value) {
      // Changing the pid stops sampling and clears both charts; start() must be called again to
      // sample the new JVM.
      field = value
      stop()
      cpu.data.clear()
      heap.data.clear()
    }
  var seconds: Int = 60
  /**
   * Reset on each start; time() labels count from it.
   */
  private var startTime = System.currentTimeMillis()
  private var monitor: JavaProcessMonitor? = null
  /**
   * A Swing Timer fires on the UI thread, so sampling and chart updates happen there.
   */
  private val timer = Timer(1000) { sample() }

  val cpu = XYLineDataset<Long, Double>().apply { label = profilerMessage("cpumemory.cpu"); lineColor = Color(0x3574F0) }
  val heap = XYLineDataset<Long, Double>().apply { label = profilerMessage("cpumemory.heap"); lineColor = Color(0x5FB865) }

  /** Hover marks: each knows where the mouse is over its chart. */
  val dotPainters: List<Overlay<XYLineChart<Long, Double>>> = List(2) { object : Overlay<XYLineChart<Long, Double>>() {
    override fun paintComponent(g: Graphics2D) {
      val point = mouseLocation ?: return
      g.color = Color.GRAY
      // Draws a vertical line at the pointer's x across the chart's full height.
      g.drawLine(point.x, 0, point.x, chart.height)
    }
  } }

  val charts: List<XYLineChart<Long, Double>> = listOf(cpu, heap).mapIndexed { index, dataset ->
    lineChart {
      // CPU is a percentage, so its axis stops at 100; heap has no upper bound.
      ranges { yMin = 0.0; if (dataset === cpu) yMax = 100.0 }
      datasets = mutableListOf(dataset)
      grid { xPainter = TimeGridLinePainter(this@lineChart, this@CpuAndMemoryPanel) }
      // Each chart gets its own overlay by index, and each overlay is given its chart.
      overlays.add(dotPainters[index].also { it.chart = this })
    }
  }

  init {
    // Two rows, CPU above heap, 10 px apart.
    addToCenter(JPanel(GridLayout(2, 1, 0, 10)).apply { charts.forEach { add(it) } })
  }

  /** Connects (again, after [pid] changed) and samples every second; a second call while running does nothing. */
  fun start() {
    // Without this check, a second start would reset startTime and take an extra sample.
    if (timer.isRunning) return
    startTime = System.currentTimeMillis()
    // Samples at once, so the charts are not empty for the first second.
    sample()
    timer.start()
  }

  fun stop() {
    timer.stop()
    // Closes the connection; the next sample reconnects.
    monitor?.close()
    monitor = null
  }

  /** Takes one sample of CPU load (percent) and used heap (MB); a JVM that cannot be reached stops the sampling. */
  fun sample() {
    try {
      // Connects on the first sample after a start or a pid change.
      val connection = monitor ?: JavaProcessMonitor.connect(pid).also { monitor = it }
      val now = System.currentTimeMillis()
      // processCpuLoad is a fraction from 0 to 1, or negative when not available; a negative value
      // is drawn as 0, and 0.37 becomes 37.
      cpu.add(now, connection.osBean.processCpuLoad.coerceAtLeast(0.0) * 100)
      // Converts bytes to MB: 268435456 bytes becomes 256.0.
      heap.add(now, connection.memoryBean.heapMemoryUsage.used / (1024.0 * 1024.0))
      // With seconds = 60 and now = 120000, points before 60000 are dropped; -1 keeps all points.
      if (seconds > 0) listOf(cpu, heap).forEach { set -> set.data.removeIf { it.x < now - seconds * 1000L } }
      charts.forEach { it.repaint() }
    }
    catch (e: Exception) {
      // Any failure, such as the JVM exiting, stops the timer, so the warning is logged once per
      // start.
      LOG.warn("Cannot monitor process $pid", e)
      stop()
    }
  }

  /** Time since the start as m:ss. */
  fun time(value: Long): String {
    // Times before startTime show as 0:00; 125000 ms after the start shows "2:05".
    val s = ((value - startTime) / 1000).coerceAtLeast(0)
    return "%d:%02d".format(s / 60, s % 60)
  }

  /**
   * trim drops the trailing space when the display name is empty.
   */
  fun getDisplayName(descriptor: VirtualMachineDescriptor): String = "${descriptor.id()} ${descriptor.displayName()}".trim()

  override fun dispose() = stop()

  companion object {
    private val LOG = Logger.getInstance(CpuAndMemoryPanel::class.java)
  }
}

/** Switches the monitor to another JVM picked from the list of running ones. */
internal class SwitchToJvmAction(
  private val name: String,
  private val descriptor: VirtualMachineDescriptor,
  private val dialog: CpuAndMemoryDialog
) : com.intellij.openapi.project.DumbAwareAction(name) {
  override fun actionPerformed(e: com.intellij.openapi.actionSystem.AnActionEvent) {
    dialog.process.text = descriptor.id()
    // Setting the pid stops sampling and clears the charts; start() below then connects to the
    // picked JVM.
    dialog.centralPanel.pid = descriptor.id().toInt()
    dialog.centralPanel.start()
  }
}

/** Shows the CPU and memory of this JVM, or of another one picked in the dialog. */
class CpuAndMemoryDemo : com.intellij.openapi.project.DumbAwareAction() {
  override fun actionPerformed(e: com.intellij.openapi.actionSystem.AnActionEvent) {
    CpuAndMemoryDialog().show()
  }
}
