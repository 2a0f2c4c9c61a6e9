/*
 * Builds the parts of the profiler views: a panel base whose content is computed on a pooled
 * thread, a method list built on it, tree panels for back traces and merged callees, tree
 * renderers, link helpers for lazy panels, and tab-closing support. An async request cancels the
 * previous one, and its callbacks run on the Swing thread only while it is still the latest and
 * not cancelled. The method list then sorts its rows, renames its headers for regular or diff
 * data, and selects the first row, which reaches its `onSelect` callback. Each tree panel turns
 * its model into one tree, or into two trees with a label text. The tab actions close only tabs
 * whose label actions are set, and the tabs listener disposes the views of removed tabs.
 */
package com.intellij.profiler.ui


import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.api.ValueMetric
import com.intellij.profiler.model.BackTracesCallTree
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.model.CalleesListItem
import com.intellij.profiler.model.CalleesListModel
import com.intellij.profiler.model.MergedCallTree
import com.intellij.profiler.profilerMessage
import com.intellij.profiler.ui.calltree.SELECTED_ELEMENT
import com.intellij.profiler.ui.callusage.CallUsageTableCellRenderer
import com.intellij.profiler.ui.callusage.Percentage
import com.intellij.profiler.ui.callusage.SignedLong
import com.intellij.ui.ColoredTreeCellRenderer
import com.intellij.ui.HyperlinkLabel
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.tabs.JBTabs
import com.intellij.ui.tabs.TabInfo
import com.intellij.ui.tabs.TabsListener
import com.intellij.util.ui.StatusText
import java.awt.BorderLayout
import java.awt.Graphics
import java.awt.event.FocusEvent
import java.awt.event.FocusListener
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import javax.swing.Icon
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.JTree
import javax.swing.ListSelectionModel
import javax.swing.SwingUtilities
import javax.swing.table.AbstractTableModel
import javax.swing.tree.TreeCellRenderer

/**
 * A panel whose content is computed off the Swing thread. A new computation cancels the one before; the callbacks of
 * [updateAsync] run on the Swing thread, and only for the latest computation.
 */
abstract class AsyncPanelWithEmptyText<T> : JPanel(BorderLayout()) {
  /**
   * Owned by this panel; `paintComponent` draws it only while the panel has no child component.
   */
  val emptyText: StatusText = StatusText(this)
  /**
   * Holds the newest update. Any other update is stale, so its timer action and callbacks are
   * dropped. The field is volatile because updates are replaced on the Swing thread while their
   * workers run on pooled threads.
   */
  @Volatile private var current: AsyncUpdate<*>? = null

  /**
   * One request, configured by chained calls. `start` must run only after the callbacks are set,
   * which `updateAsync` ensures by deferring it.
   */
  inner class AsyncUpdate<R> internal constructor(private val producer: (ProgressIndicator) -> R) {
    internal val indicator = EmptyProgressIndicator()
    private var success: (R) -> Unit = {}
    private var error: (Throwable) -> Unit = {}
    /**
     * A delay in milliseconds paired with an action; null when no delayed action was asked for.
     */
    private var scheduled: Pair<Int, () -> Unit>? = null
    /**
     * Written by the pooled thread once the producer ends and read by the Swing timer, hence
     * volatile.
     */
    @Volatile private var done = false

    /** Runs [action] if the computation has not ended after [delayMillis]. */
    fun andSchedule(delayMillis: Int, action: () -> Unit): AsyncUpdate<R> = apply { scheduled = delayMillis to action }
    fun onSuccess(action: (R) -> Unit): AsyncUpdate<R> = apply { success = action }
    fun onError(action: (Throwable) -> Unit): AsyncUpdate<R> = apply { error = action }

    /**
     * An update stops being latest either when a newer one replaces it or when its indicator is
     * cancelled.
     */
    private fun isLatest() = current === this && !indicator.isCanceled

    internal fun start() {
      // A one-shot timer. With `andSchedule(40)`, the action runs only if the work is still going
      // after 40 ms and no newer request came in, so quick results never flash the interim text.
      scheduled?.let { (delay, action) ->
        javax.swing.Timer(delay) { if (!done && isLatest()) action() }.apply { isRepeats = false }.start()
      }
      ApplicationManager.getApplication().executeOnPooledThread {
        // Any throwable, cancellation included, becomes a failure and goes to the error callback
        // rather than escaping the pooled thread.
        val result = runCatching {
          var value: R? = null
          // `runProcess` binds `indicator` to the thread, so cancelling it in `updateAsync`
          // reaches the producer's cancellation checks.
          ProgressManager.getInstance().runProcess({ value = producer(indicator) }, indicator)
          @Suppress("UNCHECKED_CAST")
          value as R
        }
        // Set before posting the result, so a timer that fires after this point skips its action.
        done = true
        SwingUtilities.invokeLater {
          // Results of superseded or cancelled updates are dropped silently here.
          if (!isLatest()) return@invokeLater
          result.fold(success, error)
        }
      }
    }
  }

  /** Starts computing with [producer] once the caller, on the Swing thread, has set the callbacks. */
  fun <R> updateAsync(producer: (ProgressIndicator) -> R): AsyncUpdate<R> {
    // Cancels the running request so its worker can stop early and its result is ignored.
    current?.indicator?.cancel()
    return AsyncUpdate(producer).also {
      current = it
      // Start is deferred to a later Swing event, so the caller, itself on the Swing thread, can
      // chain `andSchedule`, `onSuccess` and `onError` before `start` reads them.
      SwingUtilities.invokeLater { it.start() }
    }
  }

  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)
    // The empty text is painted only while no child component is present.
    if (componentCount == 0) emptyText.paint(this, g)
  }
}

/**
 * A method list: each method with its total and own value (or the change of its value, in a diff). Picking a row
 * tells [onSelect].
 */
class CalleesListComponent(
  private val parentComponent: MainCallTreeDataComponent,
  parentDisposable: Disposable,
  private val metric: ValueMetric,
  val componentId: ProfilerTabComponentNameWithId = CommonProfilerTabNameWithId.getMethodList(parentComponent.isSubComponent),
  private val onSelect: (CalleesListItem<BaseCallStackElement>?) -> Unit = {},
) : AsyncPanelWithEmptyText<CalleesListModel<BaseCallStackElement, CalleesListItem<BaseCallStackElement>>>(), UiDataProvider, Disposable {
  // The rows in display order. They are replaced as a whole when a computation succeeds.
  private var items: List<CalleesListItem<BaseCallStackElement>> = emptyList()
  private val tableModel = object : AbstractTableModel() {
    // The mode is decided by the first row. An empty list gets the regular headers.
    private val isDiff get() = items.firstOrNull() is CalleesListItem.Diff
    override fun getRowCount(): Int = items.size
    override fun getColumnCount(): Int = 3
    override fun getColumnName(column: Int): String = profilerMessage(
      if (isDiff) listOf("ui.method.list.method", "ui.method.list.baseline", "ui.method.list.difference")[column]
      else listOf("ui.method.list.method", "ui.method.list.total", "ui.method.list.own")[column])

    override fun getValueAt(rowIndex: Int, columnIndex: Int): Any? {
      val item = items[rowIndex]
      // Shares are taken against the first row's total, which is 0 for diff rows. For example, a
      // first-row total of 200 and a row total of 50 give 0.25. A zero total gives 0.0 instead of
      // dividing by zero.
      val total = items.firstOrNull()?.let { first -> (first as? CalleesListItem.Regular)?.totalValue } ?: 0L
      return when {
        columnIndex == 0 -> parentComponent.callStackElementRenderer.getText(item.call)
        item is CalleesListItem.Regular && columnIndex == 1 -> Percentage(if (total == 0L) 0.0 else item.totalValue.toDouble() / total, item.totalValue)
        // Column 2 of a regular row: its own value as a share of the same first-row total.
        item is CalleesListItem.Regular -> Percentage(if (total == 0L) 0.0 else item.ownValue.toDouble() / total, item.ownValue)
        // Diff rows: column 1 is the raw baseline and column 2 the signed change.
        item is CalleesListItem.Diff && columnIndex == 1 -> item.baselineValue
        item is CalleesListItem.Diff -> SignedLong(item.value)
        else -> null
      }
    }
  }
  val table: JTable = JTable(tableModel).apply {
    setDefaultRenderer(Any::class.java, CallUsageTableCellRenderer(metric))
    // Column 0 drops the shared value renderer for a plain one, so method names show as text.
    columnModel.getColumn(0).cellRenderer = javax.swing.table.DefaultTableCellRenderer()
    columnModel.getColumn(0).preferredWidth = 400
    setShowGrid(false)
    selectionModel.selectionMode = ListSelectionModel.SINGLE_SELECTION
    // Intermediate events while the selection is adjusting are skipped, so `onSelect` fires once
    // per settled choice.
    selectionModel.addListSelectionListener { if (!it.valueIsAdjusting) onSelect(selectedItem) }
    background = BACKGROUND
  }

  init {
    // Disposing the parent also disposes this list.
    Disposer.register(parentDisposable, this)
    add(ScrollPaneFactory.createScrollPane(table), BorderLayout.CENTER)
  }

  // `selectedRow` is -1 with no selection, so `getOrNull` yields null.
  val selectedItem: CalleesListItem<BaseCallStackElement>? get() = items.getOrNull(table.selectedRow)

  /** The rows now shown. */
  val shownItems: List<CalleesListItem<BaseCallStackElement>> get() = items

  // Diff rows sort by the absolute change, so large rises and falls both come first; regular rows
  // sort by value, largest first.
  fun setDataAsync(producer: (ProgressIndicator) -> CalleesListModel<BaseCallStackElement, CalleesListItem<BaseCallStackElement>>) {
    updateAsync(producer)
      .andSchedule(40) { emptyText.text = profilerMessage("ui.stub.extract.data") }
      .onSuccess { model ->
        items = model.items.sortedByDescending { if (it is CalleesListItem.Diff) kotlin.math.abs(it.value) else it.value }
        // Replaces the interim extracting text that the 40 ms timer may have set.
        emptyText.text = StatusText.getDefaultEmptyText()
        tableModel.fireTableDataChanged()
        // A data-changed event does not rename header columns, so each header is set again for the
        // current regular or diff mode.
        table.columnModel.columns.toList().forEach { it.headerValue = tableModel.getColumnName(it.modelIndex) }
        table.tableHeader?.repaint()
        // Selecting row 0 notifies `onSelect` through the selection listener. An empty list makes
        // no selection event, so null is passed directly.
        if (items.isNotEmpty()) table.setRowSelectionInterval(0, 0) else onSelect(null)
      }
      .onError { if (it !is ProcessCanceledException) emptyText.text = profilerMessage("ui.stub.extract.data.fail") }
  }

  /** Selects the row of [element], if shown. */
  fun selectElement(element: BaseCallStackElement) {
    // The row is the first one whose call equals `element`; nothing happens when no row matches.
    val row = items.indexOfFirst { it.call == element }.takeIf { it >= 0 } ?: return
    // This also triggers `onSelect` through the selection listener.
    table.setRowSelectionInterval(row, row)
    table.scrollRectToVisible(table.getCellRect(row, 0, true))
  }

  override fun uiDataSnapshot(sink: DataSink) {
    sink[SELECTED_TAB_COMPONENT_ID] = componentId
    // Null when no row is selected.
    sink[SELECTED_ELEMENT] = selectedItem?.call
  }

  // Nothing to release; registration only ties this list into the parent's disposal.
  override fun dispose() = Unit
}

/** The back traces of a method: who calls it; a recursive method also shows the traces from each of its calls. */
class BackTracesPanel(project: Project, renderer: BaseCallStackElementRenderer, metric: ValueMetric, componentId: ProfilerTabComponentNameWithId)
  : OneOrTwoTreesPanel<BackTracesCallTree<BaseCallStackElement>>(project, renderer, metric, componentId) {
  override fun treeRenderer(renderer: BaseCallStackElementRenderer): TreeCellRenderer = CallNodeTreeRenderer(renderer)

  /**
   * A recursive back trace gives two trees: from the roots and from the heads. Any other variant
   * shows its plain call tree.
   */
  override fun trees(model: BackTracesCallTree<BaseCallStackElement>): Trees = when (model) {
    is BackTracesCallTree.NotRecursive -> Trees.One(model.root)
    is BackTracesCallTree.Recursive -> Trees.Two(model.fromRoots, model.fromHeads, profilerMessage("ui.backtrace.recursive.checkbox"))
    else -> Trees.One(model.callTree)
  }
}

/** The calls a method makes, merged over all places it is called from; recursion can be folded. */
class MergedCalleesPanel(project: Project, renderer: BaseCallStackElementRenderer, metric: ValueMetric, componentId: ProfilerTabComponentNameWithId)
  : OneOrTwoTreesPanel<MergedCallTree<BaseCallStackElement>>(project, renderer, metric, componentId) {
  override fun treeRenderer(renderer: BaseCallStackElementRenderer): TreeCellRenderer = CallNodeTreeRenderer(renderer)

  /**
   * A recursive merge gives the unfolded and folded trees, labelled by the recursion count. Any
   * other variant must be a `CallTree` for the cast to succeed.
   */
  override fun trees(model: MergedCallTree<BaseCallStackElement>): Trees = when (model) {
    is MergedCallTree.NotRecursive -> Trees.One(model.root)
    is MergedCallTree.Recursive -> Trees.Two(model.unfolded, model.folded, collapseRecursionCallsActionText(model.recursionCount))
    else -> Trees.One((model as com.intellij.profiler.model.CallTree<*>).callTree)
  }
}

/**
 * Any `BackTracesCallTree` reaching this getter must also be a `CallTree`, or the cast throws.
 */
private val BackTracesCallTree<BaseCallStackElement>.callTree: CallTreeNode<BaseCallStackElement>
  get() = (this as com.intellij.profiler.model.CallTree<BaseCallStackElement>).callTree

/** A call of a tree row, named by the renderer. */
private class CallNodeTreeRenderer(private val renderer: BaseCallStackElementRenderer) : ColoredTreeCellRenderer() {
  override fun customizeCellRenderer(tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean) {
    val call = (value as? CallTreeNode<*>)?.data?.call as? BaseCallStackElement
    // Nodes that are not `CallTreeNode`s, or that carry no data, show the generic call tree text.
    if (call != null) renderer.appendStackElementInRenderer(call, this, tree, selected) else append(profilerMessage("ui.call.tree"))
  }
}

/** Draws the link of a lazy panel with a frame while it has the focus. */
internal class LinkFocusBorder(private val link: HyperlinkLabel) : FocusListener {
  override fun focusGained(e: FocusEvent) {
    // The dashed frame takes the link's current foreground colour.
    link.border = javax.swing.BorderFactory.createDashedBorder(link.foreground)
  }

  override fun focusLost(e: FocusEvent) {
    link.border = null
  }
}

/** Enter or Space on the focused link of a lazy panel follows it. */
internal class LinkKeyboardClick(private val link: HyperlinkLabel) : KeyAdapter() {
  override fun keyPressed(e: KeyEvent) {
    if (e.keyCode == KeyEvent.VK_ENTER || e.keyCode == KeyEvent.VK_SPACE) {
      link.doClick()
      // Consumed so the key does not also reach other handlers.
      e.consume()
    }
  }
}

/** The bottom tabs of the method list: back traces, merged callees, callee list. */
internal class MethodsListBottomTabs(owner: MainMethodsListComponent) : JBTabs()

/** Closes the picked tab of [tabs], unless it cannot be closed. */
internal class CloseTabAction(private val tabs: JBRunnerClosableTabs, text: String, icon: Icon)
  : DumbAwareAction(text, null, icon) {
  override fun actionPerformed(e: AnActionEvent) {
    // A tab with no label actions counts as not closable and is kept.
    tabs.selectedInfo?.takeIf { it.tabLabelActions != null }?.let { tabs.removeTab(it) }
  }
}

/** Closes the tabs of [tabs] but the picked one, and but those that cannot be closed. */
internal class CloseOtherTabsAction(private val tabs: JBRunnerClosableTabs, text: String) : DumbAwareAction(text) {
  override fun actionPerformed(e: AnActionEvent) {
    val selected = tabs.selectedInfo
    // Tabs are compared by identity, so only the exact selected tab is kept.
    tabs.tabs.filter { it !== selected && it.tabLabelActions != null }.forEach { tabs.removeTab(it) }
  }
}

/** Disposes the views of a closed tab. */
internal class ClosedTabDisposer : TabsListener {
  /**
   * Only components that implement `Disposable` are disposed.
   */
  override fun tabRemoved(tabToRemove: TabInfo) {
    (tabToRemove.component as? Disposable)?.let { Disposer.dispose(it) }
  }
}

