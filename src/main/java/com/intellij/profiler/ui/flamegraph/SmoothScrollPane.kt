/*
 * Adds smoothed pinch zoom to a scroll pane through a viewport that acts as its Magnificator;
 * subclasses supply getCurrentZoom and changeZoom. A gesture start records the starting zoom and
 * the anchor point. Each magnify update stores the latest magnification and pointer position, then
 * requests a SingleAlarm. The alarm's callback applies zoom on the Swing thread relative to the
 * starting zoom. Finishing the gesture cancels the alarm and clears the state.
 */
package com.intellij.profiler.ui.flamegraph

import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBViewport
import com.intellij.ui.components.Magnificator
import com.intellij.util.Alarm
import com.intellij.util.SingleAlarm

import java.awt.Component
import java.awt.MouseInfo
import java.awt.Point
import java.util.concurrent.atomic.AtomicReference

import javax.swing.JViewport
import javax.swing.SwingUtilities

import kotlin.math.abs

/**
 * Scroll pane that smooths zoom changes coming from magnification gestures.
 */
abstract class SmoothScrollPane<T>(protected val component: T) : JBScrollPane(component) where T  : Component {
  abstract fun getCurrentZoom(): Double
  abstract fun changeZoom(scroller: ViewScroller, eval: (Double) -> Double)

  override fun createViewport(): JViewport {
    return Viewport()
  }

  private inner class Viewport : JBViewport(), Magnificator {
    /**
     * Null outside a gesture, so the callback and magnify updates do nothing then.
     */
    private var event: AtomicReference<MagnificationEvent> = AtomicReference()
    private val callback = Runnable {
      val e = event.get() ?: return@Runnable
      // Makes shrinking and growing symmetric: -0.5 gives 1 / 1.5 ≈ 0.667, and 0.5 gives 1.5;
      // scale always applies to startZoom, not the current zoom.
      val scale = if (e.magnification < 0) 1f / (1 - e.magnification) else 1 + e.magnification
      // Changes of 0.01 or less are skipped.
      if (abs(getCurrentZoom() - e.startZoom * scale) > 0.01) {
        changeZoom(AnchorViewScroller { e.point }) { e.startZoom * scale }
      }
    }
    private val alarm = SingleAlarm(callback, DELAY, threadToUse = Alarm.ThreadToUse.SWING_THREAD)

    override fun getMagnificator(): Magnificator = this

    override fun magnificationStarted(at: Point) {
      event.set(MagnificationEvent(getCurrentZoom(), 0.0, SwingUtilities.convertPoint(this, at, component)))
    }

    override fun magnificationFinished(magnification: Double) {
      alarm.cancel()
      event.set(null)
    }

    override fun magnify(magnification: Double) {
      // The anchor follows the pointer in component coordinates rather than the gesture's start
      // point.
      val location = MouseInfo.getPointerInfo().location
      SwingUtilities.convertPointFromScreen(location, component)
      event.get()?.let { event.set(it.copy(magnification = magnification, point = location)) }
      alarm.request()
    }

    override fun magnify(scale: Double, at: Point): Point {
      // Unlike the gesture path, this multiplies the current zoom immediately and returns the
      // anchor unchanged.
      return at.also { changeZoom(AnchorViewScroller { at }) { currentZoom: Double -> currentZoom * scale } }
    }
  }

  private data class MagnificationEvent(val startZoom: Double, val magnification: Double, val point: Point)

  companion object {
    private const val DELAY = 40
  }
}
