package com.intellij.profiler.ui.timeline

import com.intellij.ui.charts.Coordinates
import com.intellij.ui.charts.XYLineDataset

/**
 * The rows of a timeline as a tree of nodes, each with its time intervals, and the charts shown above them.
 */
interface TimelineModel<T, F> {
  val root: T
  /**
   * By default a model has no charts.
   */
  val charts: List<XYLineDataset<Long, Double>> get() = emptyList()

  /**
   * By default a node is a leaf when it has no children; a model can override this if it knows
   * more cheaply.
   */
  fun isLeaf(node: T): Boolean = getChildCount(node) == 0
  fun getChildCount(parent: T): Int
  fun getChild(parent: T, index: Int): T
  /**
   * This scans the children in order with equals, so it takes one getChild call per child and
   * gives -1 when the child is absent.
   */
  fun getIndexOfChild(parent: T, child: T): Int = (0 until getChildCount(parent)).firstOrNull { getChild(parent, it) == child } ?: -1

  fun getIntervals(node: T): List<TimelineInterval<F>>

  /** The intervals to paint; a model may hand a cheaper view than [getIntervals]. */
  fun getIntervalsFast(node: T): Iterable<TimelineInterval<F>> = getIntervals(node)

  /** A span of time in ms, with what happened in it. */
  open class TimelineInterval<F>(val start: Long, val end: Long, val content: F?)
}

/** A timeline node holding its data and its child nodes. */
class DefaultNode<T>(val data: T, val children: List<DefaultNode<T>> = emptyList())

/** Turns a time on the timeline into its label; [scale] is the step between grid lines. */
fun interface TimelineConverter {
  fun convert(scale: Long, value: Long): String
}

/** A chart line above the timeline whose value at the slider is named in the slider's label. */
class LabeledXYLineDataset(val labeler: Labeler) : XYLineDataset<Long, Double>() {
  interface Labeler {
    val showPinpointToNearestCoordinate: Boolean get() = false
    fun createLabel(point: Coordinates<Long, Double>): String?
  }
}

/** The side panel that shows the content of the event picked on the timeline. */
interface TimelineEventUIContentProvider<T, F, C> {
  val expandableButtonText: String
  val collapseButtonTooltipText: String
  fun createUIContent(): C
  fun getPanel(content: C): javax.swing.JComponent
  fun getHeaderText(node: T?, event: TimelineModel.TimelineInterval<F>?, timePassedSinceStartMs: Long): String
  fun updateComponent(content: F?, component: C)
}
