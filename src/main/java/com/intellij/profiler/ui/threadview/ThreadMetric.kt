package com.intellij.profiler.ui.threadview

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.project.DumbAwareToggleAction
import com.intellij.profiler.model.ThreadInfo
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector
import com.intellij.ui.OnePixelSplitter
import javax.swing.JComponent

/** A value the thread list shows beside each thread. */
abstract class ThreadMetric<T : Comparable<T>>(val name: String) {
  /** Whether the list shows it; the user may hide secondary metrics. */
  open var isVisible: Boolean = true

  abstract fun represent(data: T): String

  fun buildValue(data: T): ThreadMetricValue<T> = ThreadMetricValue(this, data)
}

/** A metric whose visibility and sorting are stored under [persistentName]. */
interface PersistentMetric {
  val persistentName: String
  val isVisibleByDefault: Boolean
}

/** One thread's value of [metric]; values of a metric sort by their data. */
class ThreadMetricValue<T : Comparable<T>>(val metric: ThreadMetric<T>, val data: T) : Comparable<ThreadMetricValue<*>> {
  val representation: String get() = metric.represent(data)

  /**
   * Other's data is compared to this one's, so larger values sort first. Only values of one metric
   * may be compared, as the cast to T is unchecked.
   */
  @Suppress("UNCHECKED_CAST")
  override fun compareTo(other: ThreadMetricValue<*>): Int = (other.data as T).compareTo(data)
}

/** No value. */
object NoMetric : ThreadMetric<String>("") {
  /**
   * Empty name and text, so nothing shows beside the thread.
   */
  override fun represent(data: String): String = ""
}

/** The thread's native id. */
object ThreadIdMetric : ThreadMetric<String>("ID"), PersistentMetric {
  override val persistentName: String get() = "thread.id"
  override val isVisibleByDefault: Boolean get() = false
  /**
   * Hidden unless the user shows it, matching isVisibleByDefault.
   */
  override var isVisible: Boolean = false
  override fun represent(data: String): String = "ID $data"
}

/** The thread's share of all threads' value. */
object PercentageThreadMetric : ThreadMetric<Float>("%"), PersistentMetric {
  override val persistentName: String get() = "thread.percentage"
  override val isVisibleByDefault: Boolean get() = true
  /**
   * ROOT keeps the decimal point the same in every locale; data is a share of 1, so 0.1234 shows
   * as "12.3%".
   */
  override fun represent(data: Float): String = String.format(java.util.Locale.ROOT, "%.1f%%", data * 100)
}

/** The thread list entry of [thread], with [primaryMetric] when it has one. */
internal fun asUIThread(thread: ThreadInfo, primaryMetric: ThreadMetricValue<*>? = null): UIVisibleThreadInfo = UIVisibleThreadInfo.from(thread, primaryMetric)

/** The sort actions of a thread list's menu. */
class ThreadListSortActions(val mainActions: List<ToggleAction>, val keepSimilarThreadsCloseAction: ToggleAction? = null)

/** Puts the thread list at the left of [component], in a splitter the thread list toggle finds. */
fun ThreadList.wrap(component: JComponent): OnePixelSplitter = OnePixelSplitter(false, 0.2f).apply {
  // A side-by-side split with the thread list taking the left 20%.
  firstComponent = this@wrap
  secondComponent = component
}

/** Sorts the thread lists of [synchronizer] by [comparator]. */
internal class SortThreadsAction(
  private val synchronizer: ThreadListSynchronizer,
  private val comparator: ThreadListSynchronizer.ThreadListComparator,
  private val allComparators: List<ThreadListSynchronizer.ThreadListComparator>,
  name: String,
) : DumbAwareToggleAction(name) {
  override fun isSelected(e: AnActionEvent): Boolean = synchronizer.isCurrentComparator(comparator)

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    // Logged before the model changes.
    ProfilerUsageTriggerCollector.logSnapshotInteraction(comparator.actionDescriptor, e, state)
    synchronizer.updateModel(comparator, state)
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
}

/** Shows or hides [metric] in the thread lists. */
internal class ShowMetricAction(private val metric: ThreadMetric<*>, private val popup: ThreadListActionsPopup, text: String) : DumbAwareToggleAction(text) {
  override fun isSelected(e: AnActionEvent): Boolean = metric.isVisible

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    // Every metric logs the same descriptor.
    ProfilerUsageTriggerCollector.logSnapshotInteraction(ProfilerUsageTriggerCollector.SnapshotActionFusDescriptor.THREAD_LIST_SHOW_ID, e, state)
    metric.isVisible = state
    // Redraws the component the action came from so the list shows the new visibility; nothing is
    // repainted without one.
    e.getData(PlatformDataKeys.CONTEXT_COMPONENT)?.repaint()
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
}
