/*
 * Builds the profiler's thread list from a map of threads to call trees, giving each thread its
 * share of the summed tree values as a metric. Any number of registered thread lists share one
 * sorted list model and one single-selection model, so picking a row in one list picks it in all
 * and reports the thread through onThreadSelected. Sort choice lives in
 * ThreadListComparatorSelector, whose flags are read from and written back to the persisted UI
 * options. updateModel applies a toggle, rebuilds the sorted model and swaps it into every list
 * while keeping the selected values.
 */
package com.intellij.profiler.ui.threadview

import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.profiler.CommonProfilerUISettings
import com.intellij.profiler.CommonProfilerUiOptions
import com.intellij.profiler.api.ValueMetric
import com.intellij.profiler.model.AllThreadsMerged
import com.intellij.profiler.model.BackTracesCallTree
import com.intellij.profiler.model.CallTree
import com.intellij.profiler.model.JVMThread
import com.intellij.profiler.model.MergedCallTree
import com.intellij.profiler.model.NativeThread
import com.intellij.profiler.model.RichCallTreeModel
import com.intellij.profiler.model.ThreadInfo
import com.intellij.profiler.profilerMessage
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector
import com.intellij.profiler.ui.valueOrSumOfChildrenValues
import com.intellij.ui.SortedListModel
import java.util.Comparator
import javax.swing.DefaultListSelectionModel
import javax.swing.ListSelectionModel

class ThreadListSynchronizer(
  model: Map<ThreadInfo, CallTree<*>>,
  metric: ValueMetric,
  private val onThreadSelected: (ThreadInfo) -> Unit = {}
) {
  // Null when the threads do not share exactly one primary metric; then the list stays on Default
  // order, and updateModel and sortActions do nothing.
  internal val selector: ThreadListComparatorSelector?
  val uiThreads: List<UIVisibleThreadInfo>
  // Replaced by a new instance on each sort change rather than re-sorted in place.
  var listModel: SortedListModel<UIVisibleThreadInfo>
    private set
  private val selectionModel: DefaultListSelectionModel
  private val threadLists = mutableListOf<ThreadList>()

  init {
    // uiThreads must exist before the selector, which reads their primary metric values.
    uiThreads = buildUIThreadsList(metric, model)
    selector = ThreadListComparator.buildSelector(uiThreads)

    val comparator = selector?.getCurrentComparator()?.comparator
                     ?: ThreadListComparator.Default.comparator

    listModel = SortedListModel(uiThreads, comparator)

    selectionModel = DefaultListSelectionModel().apply {
      selectionMode = ListSelectionModel.SINGLE_SELECTION
      addListSelectionListener { event ->
        val index = minSelectionIndex
        // Skips intermediate events while the selection is still adjusting; minSelectionIndex is
        // -1 when nothing is selected.
        if (!event.valueIsAdjusting && index >= 0 && index < listModel.size) {
          onThreadSelected(listModel[index].threadInfo)
        }
      }
    }
  }

  // Only the selection model is set here; the list model is pushed to registered lists by
  // updateModel.
  fun register(threadList: ThreadList) {
    threadList.list.selectionModel = selectionModel
    threadLists += threadList
  }

  // Captures the first list's selected values, runs the action, then reselects the same values by
  // position in the new model, because re-sorting moves indices. One list is enough since all
  // lists share selectionModel. With no lists, the action is not run.
  private fun forEachWithPreservedSelection(threadLists: List<ThreadList>, action: (ThreadList) -> Unit) {
    val representative = threadLists.firstOrNull() ?: return
    val values = representative.list.selectedValuesList
    threadLists.forEach(action)
    representative.list.selectedIndices =
      (0 until representative.list.model.size).filter { values.contains(representative.list.model.getElementAt(it)) }.toIntArray()
  }

  private fun buildUIThreadsList(metric: ValueMetric, model: Map<ThreadInfo, CallTree<*>>): List<UIVisibleThreadInfo> {
    // AllThreadsMerged counts as 0 so the merged tree does not double the total. For example,
    // threads worth 30 and 70 give a total of 100 and fractions 0.3 and 0.7.
    val threads2Values = model.mapValues { (thread, model) -> if (thread is AllThreadsMerged) 0L else getValue(model) }
    val allThreadsValue = threads2Values.values.sum()
    return model.keys.map { thread ->
      when (thread) {
        is AllThreadsMerged -> asUIThread(thread)
        else -> {
          // If the metric has no thread metric, metricValue is null.
          val threadMetric = metric.getThreadMetric()
          val metricValue = threadMetric?.buildValue(getFraction(threads2Values.getValue(thread), allThreadsValue))
          asUIThread(thread, metricValue)
        }
      }
    }.toList()
  }

  // Picks the root node that matches each tree kind and takes its value, or the sum of its
  // children's values; any other tree type throws.
  private fun getValue(model: CallTree<*>): Long {
    return when (model) {
      is MergedCallTree.NotRecursive -> model.root
      is MergedCallTree.Recursive -> model.unfolded
      is BackTracesCallTree.NotRecursive -> model.root
      is BackTracesCallTree.Recursive -> model.fromRoots
      is RichCallTreeModel -> model.callTree
      else -> throw RuntimeException("Unknown model: $model")
    }.let { valueOrSumOfChildrenValues(it) }
  }

  private fun getFraction(threadValue: Long, totalValue: Long): Float = when {
    // Zero or negative values map to 0 instead of dividing.
    threadValue <= 0 -> 0f
    else -> threadValue.toFloat() / totalValue
  }

  // Matches by name and nativeId rather than equality. Setting the interval fires the selection
  // listener, which calls onThreadSelected.
  fun select(thread: ThreadInfo) {
    val threadIdToSelect = (0 until listModel.size)
      .find {
        val t = listModel[it].threadInfo
        t.name == thread.name && t.nativeId == thread.nativeId
      } ?: 0 // default thread is all-threads merged thread

    selectionModel.setSelectionInterval(threadIdToSelect, threadIdToSelect)
  }

  private fun createSortAction(
    allComparators: List<ThreadListComparator>,
    comparator: ThreadListComparator
  ): ToggleAction {
    val name = comparator.name
    return SortThreadsAction(this, comparator, allComparators, name)
  }

  // Equality and hashCode use only the display name, so two instances of the same kind with equal
  // names count as the same comparator.
  internal sealed class ThreadListComparator(val name: String) {

    abstract val comparator: Comparator<UIVisibleThreadInfo>
    abstract val actionDescriptor: ProfilerUsageTriggerCollector.SnapshotActionFusDescriptor

    /**
     * Ranks thread kinds first: merged, then JVM, then native, then any other. Both concrete sort
     * orders build on this.
     */
    protected val baseComparator: Comparator<UIVisibleThreadInfo> =
      Comparator.comparingInt<UIVisibleThreadInfo> { when (it.threadInfo) {
        is AllThreadsMerged -> 0
        is JVMThread -> 1
        is NativeThread -> 2
        else -> 3
      } }

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (javaClass != other?.javaClass) return false
      other as ThreadListComparator
      return name == other.name
    }

    override fun hashCode(): Int {
      return name.hashCode()
    }

    class ByPrimaryMetric(val primaryMetric: ThreadMetric<*>) : ThreadListComparator(
      profilerMessage("ui.threadlist.sort.action.message", primaryMetric.name)
    ) {
      override val actionDescriptor: ProfilerUsageTriggerCollector.SnapshotActionFusDescriptor =
        ProfilerUsageTriggerCollector.SnapshotActionFusDescriptor.THREAD_LIST_SORT_BY_METRIC

      /**
       * Within each kind, orders by primaryMetricValue's own natural ordering.
       */
      override val comparator: Comparator<UIVisibleThreadInfo> =
        baseComparator.thenComparing(Comparator.comparing { t: UIVisibleThreadInfo -> t.primaryMetricValue })
    }

    object Default : ThreadListComparator(profilerMessage("ui.threadlist.sort.by.name.action.message")) {

      override val actionDescriptor: ProfilerUsageTriggerCollector.SnapshotActionFusDescriptor =
        ProfilerUsageTriggerCollector.SnapshotActionFusDescriptor.THREAD_LIST_SORT_BY_NAME

      override val comparator: Comparator<UIVisibleThreadInfo> =
        baseComparator
          .thenComparing(Comparator.comparing { t: UIVisibleThreadInfo -> t.threadInfo.name.isEmpty() }) // empty names are the last
          .thenComparing(Comparator.comparing { t: UIVisibleThreadInfo -> t.threadInfo.name })
          .thenComparing(Comparator.comparing { t: UIVisibleThreadInfo -> t.threadInfo.nativeId }) // disambiguate threads with same names
    }

    /**
     * Groups threads whose names have the same letters once digits and punctuation are dropped,
     * such as "pool-1" and "pool-2". Groups are ordered by their best member under the wrapped
     * comparator, and members keep the wrapped order inside a group. Comparing a thread outside
     * threads throws from getValue.
     */
    class KeepingSimilarThreadsClose(
      private val threads: Collection<UIVisibleThreadInfo>,
      innerComparator: ThreadListComparator
    ) : ThreadListComparator(profilerMessage("ui.threadlist.keep.similar.threads.close.action.message")) {
      private val wrappedComparator = innerComparator.comparator

      override val actionDescriptor: ProfilerUsageTriggerCollector.SnapshotActionFusDescriptor =
        ProfilerUsageTriggerCollector.SnapshotActionFusDescriptor.THREAD_LIST_KEEP_SIMILAR_CLOSE

      override val comparator: Comparator<UIVisibleThreadInfo> by lazy {
        Comparator.comparingInt<UIVisibleThreadInfo> { threadsOrder.getValue(it) }
      }

      /**
       * Example with ascending metric values pool-1=10, main=20, pool-2=30: the sorted list is
       * pool-1, main, pool-2. The groups are "pool"=[pool-1, pool-2] and "main"=[main], with tops
       * pool-1 and main. pool-1 ranks first, so the order is pool-1=0, pool-2=1, main=2.
       */
      private val threadsOrder: Map<UIVisibleThreadInfo, Int> by lazy {
        threads
          .sortedWith(wrappedComparator)
          .groupBy { onlyLetters(it.threadInfo.name) }.values // names with only letters are used as group keys
          .associateBy { list -> list.minWith(wrappedComparator) } // map top threads to lists of similar ones
          .toList().sortedWith { (first, _), (first1, _) -> wrappedComparator.compare(first, first1) }.toMap() // sort similar thread lists by their top threads
          .flatMap { (_, list) -> list }.mapIndexed { index, thread -> thread to index }.toMap() // calculate list order
      }

      private fun onlyLetters(threadName: String): String {
        return threadName.filter { it.isLetter() }
      }
    }

    companion object {
      /** returns null if selector cannot be built for case when no metrics are available */
      fun buildSelector(threads: Collection<UIVisibleThreadInfo>): ThreadListComparatorSelector? {
        val primaryMetric = getCommonPrimaryMetric(threads) ?: return null
        return ThreadListComparatorSelector(threads, Default, ByPrimaryMetric(primaryMetric))
      }

      /**
       * Ignores NoMetric. Returns the metric only when exactly one distinct metric remains; with
       * zero or several it returns null.
       */
      private fun getCommonPrimaryMetric(threads: Collection<UIVisibleThreadInfo>) : ThreadMetric<*>? {
        return threads.map { it.primaryMetricValue.metric }
          .filter { it != NoMetric }
          .distinct()
          .singleOrNull()
      }
    }
  }

  // Holds three flags: selecting Default or ByPrimaryMetric clears the other, while keep-similar
  // toggles on its own. Every change is written straight into the shared UI options.
  internal class ThreadListComparatorSelector(
    private val threads: Collection<UIVisibleThreadInfo>,
    private val defaultComparator: ThreadListComparator.Default,
    private val byPrimaryMetricComparator: ThreadListComparator.ByPrimaryMetric
  ) {
    private val persistentPrimaryMetricOrNull = byPrimaryMetricComparator.primaryMetric as? PersistentMetric
    private val threadListOptions = (CommonProfilerUISettings.getInstance().state as CommonProfilerUiOptions).threadListOptions

    private var defaultSelected: Boolean = threadListOptions.sortByName
    /**
     * For a persistent metric, reads its saved flag and stores isVisibleByDefault when none is
     * saved; for any other metric the flag starts true. Both flags can start true, in which case
     * Default wins.
     */
    private var primaryMetricSelected: Boolean = persistentPrimaryMetricOrNull?.let {
      threadListOptions.sortMetrics.computeIfAbsent(it.persistentName) { _ -> it.isVisibleByDefault }
    } != false
    private var keepingSimilarThreadsCloseSelected: Boolean = threadListOptions.keepSimilarThreadsClose

    val allComparators = listOf(defaultComparator, byPrimaryMetricComparator)

    /**
     * Seeded with Default so the init call has a fallback, then replaced by the comparator the
     * flags produce.
     */
    private var lastComparator: ThreadListComparator = defaultComparator
    init {
      lastComparator = getCurrentComparator()
    }

    fun isSelected(comparator: ThreadListComparator): Boolean {
      return when (comparator) {
        is ThreadListComparator.Default -> defaultSelected
        is ThreadListComparator.ByPrimaryMetric -> primaryMetricSelected
        is ThreadListComparator.KeepingSimilarThreadsClose -> keepingSimilarThreadsCloseSelected
      }
    }

    fun select(comparator: ThreadListComparator) {
      when (comparator) {
        is ThreadListComparator.Default -> {
          defaultSelected = true
          primaryMetricSelected = false
        }
        is ThreadListComparator.ByPrimaryMetric -> {
          defaultSelected = false
          primaryMetricSelected = true
        }
        is ThreadListComparator.KeepingSimilarThreadsClose -> {
          keepingSimilarThreadsCloseSelected = true
        }
      }
      updatePersistentState()
    }

    fun deselect(comparator: ThreadListComparator) {
      when (comparator) {
        is ThreadListComparator.Default -> defaultSelected = false
        is ThreadListComparator.ByPrimaryMetric -> primaryMetricSelected = false
        is ThreadListComparator.KeepingSimilarThreadsClose -> keepingSimilarThreadsCloseSelected = false
      }
      updatePersistentState()
    }

    private fun updatePersistentState() {
      threadListOptions.sortByName = defaultSelected
      persistentPrimaryMetricOrNull?.let {
        threadListOptions.sortMetrics.put(it.persistentName, primaryMetricSelected)
      }
      threadListOptions.keepSimilarThreadsClose = keepingSimilarThreadsCloseSelected
    }

    fun getCurrentComparator() : ThreadListComparator {
      // When both base orders are deselected, the last result is reused, which may be a
      // keep-similar wrapper; keep-similar changes have no effect until a base order is selected
      // again.
      if (!defaultSelected && !primaryMetricSelected) return lastComparator

      var result: ThreadListComparator = when {
        defaultSelected -> defaultComparator
        else -> byPrimaryMetricComparator
      }

      // A new wrapper is built on each call, so its lazy order map is computed again for it.
      if (keepingSimilarThreadsCloseSelected) result = ThreadListComparator.KeepingSimilarThreadsClose(threads, result)

      lastComparator = result
      return result
    }
  }

  internal fun updateModel(newComparator: ThreadListComparator, state: Boolean) {
    selector?.let {
      if (state) it.select(newComparator) else it.deselect(newComparator)
      // The comparator is read after the flag change so the new model reflects the toggle.
      listModel = SortedListModel(uiThreads, it.getCurrentComparator().comparator)
      forEachWithPreservedSelection(threadLists) { threadList -> threadList.list.model = listModel }
    }
  }

  val sortActions: ThreadListSortActions by lazy {
    // One toggle action per base comparator plus one for keep-similar. The keep-similar action's
    // instance only identifies the flag to toggle; getCurrentComparator builds the wrapper that is
    // actually applied.
    selector?.let { selector ->
      val allComparators = selector.allComparators
      ThreadListSortActions(
        allComparators.map { createSortAction(allComparators, it) },
        createSortAction(allComparators, ThreadListComparator.KeepingSimilarThreadsClose(uiThreads, allComparators.first()))
      )
    } ?: ThreadListSortActions(emptyList())
  }

  // Reports the selector flag for that comparator kind, and is false when there is no selector.
  internal fun isCurrentComparator(comparator: ThreadListComparator) : Boolean = selector?.isSelected(comparator) == true

}
