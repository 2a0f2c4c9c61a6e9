/*
 * Hosts the profiler's call tree: a tree table of call usages on top and an optional callees list
 * for the selected node below, split vertically, with an action toolbar on the left. Assigning a
 * model rebuilds the table's UI model and clears the cached callees lists. Selection changes drive
 * both the callees list and, after a delay, navigation to source. The component subscribes to
 * filter setting changes on the application message bus and disconnects when its parent disposes
 * it.
 */
package com.intellij.profiler.ui.callusage

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import com.intellij.profiler.CommonProfilerUISettings
import com.intellij.profiler.navigateToSourceWithSingleClick
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.api.CallTreeFilterListener
import com.intellij.profiler.api.ValueMetric
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.model.CalleesListItem
import com.intellij.profiler.model.CalleesListModel
import com.intellij.profiler.model.RichCallTreeModel
import com.intellij.profiler.statistics.FusAwareSpeedSearchListener
import com.intellij.profiler.statistics.FusAwareTreeExpansionListener
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector
import com.intellij.profiler.ui.CalleesListComponent
import com.intellij.profiler.ui.CascadeExpansion
import com.intellij.profiler.ui.CommonProfilerTabNameWithId
import com.intellij.profiler.ui.SELECTED_TAB_COMPONENT_ID
import com.intellij.profiler.ui.MainCallTreeDataComponent
import com.intellij.profiler.ui.applyDefaultBackground
import com.intellij.profiler.ui.calltree.SELECTED_ELEMENT
import com.intellij.ui.IdeBorderFactory
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.SideBorder
import com.intellij.ui.components.JBTreeTable
import com.intellij.ui.tree.ui.Control
import com.intellij.util.Alarm
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import com.intellij.util.ui.tree.TreeUtil

import java.awt.Component
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.JTable
import javax.swing.JTree

class CallTreeComponent(
  internal val parentComponent: MainCallTreeDataComponent,
  private val metric: ValueMetric,
) : BorderLayoutPanel(), CallTreeFilterListener, UiDataProvider, Disposable {

  /**
   * Cached callees lists belong to the old model's nodes, so the cache is cleared before the table
   * is rebuilt.
   */
  var model: RichCallTreeModel<BaseCallStackElement>? = null
    set(value) {
      // Assigning the same model again skips the rebuild, which would otherwise reset the
      // selection and the expansion.
      if (field == value) return
      field = value
      calleesListCache.clear()
      update(value)
    }

  internal val componentId = CommonProfilerTabNameWithId.getCallTree(parentComponent.isSubComponent)
  private val myFusAwareTreeExpansionListener = FusAwareTreeExpansionListener(
    parentComponent.project, componentId
  )
  val treeTable: JBTreeTable = JBTreeTable(MainCallTreeUIModel()).apply {
    setDefaultRenderer(Any::class.java, CallUsageTableCellRenderer(metric))
    tree.putClientProperty(Control.Painter.KEY, Control.Painter.COMPACT)
    tree.cellRenderer = CallUsageTreeCellRenderer(this, parentComponent)
    applyDefaultBackground(this)
    object : MouseAdapter() {
      override fun mouseReleased(e: MouseEvent) = handlePopupMouseEvent(e)
      override fun mousePressed(e: MouseEvent) = handlePopupMouseEvent(e)

      private fun handlePopupMouseEvent(e: MouseEvent) {
        if (!e.isPopupTrigger) return
        // A click on the table part maps to a row by point, and a click on the tree part maps to
        // the nearest row; any other source gives -1 and no menu.
        val row = when (e.source) {
          is JTable -> this@apply.table.rowAtPoint(e.point)
          is JTree -> this@apply.tree.getClosestRowForLocation(e.x, e.y)
          else -> -1
        }
        if (row < 0) return
        // The clicked row is selected first so that the popup's actions apply to the row under the
        // mouse.
        tree.setSelectionRow(row)
        ProfilerUsageTriggerCollector.logSnapshotInteraction(
          parentComponent.project,
          ProfilerUsageTriggerCollector.SnapshotActionFusDescriptor.PROFILER_CONTEXT_MENU,
          componentId,
        )
        popup.show(e.source as Component, e.x, e.y)
      }
    }.let {
      tree.addMouseListener(it)
      table.addMouseListener(it)
    }
    tree.addTreeExpansionListener(CascadeExpansion(myFusAwareTreeExpansionListener))
    // Navigation is delayed so that quickly moving the selection doesn't open every passed node
    val navigationDelayedAlarm = Alarm(parentComponent)
    tree.addTreeSelectionListener {
      // A hidden callees list is not recomputed here; the calleesListVisible setter refreshes it
      // when it is shown again.
      if (calleesListVisible) updateBottomCalleesList(selectedCallTreeNode())
      if (parentComponent.currentTabInfo == CommonProfilerTabNameWithId.CALL_TREE && CommonProfilerUISettings.getInstance().state.callTreeState.navigateToSelected)
        selectedCallTreeNode()?.data?.call?.also {
          // Only the last selection made within 250 ms navigates, because each new selection
          // cancels the pending request.
          navigationDelayedAlarm.cancelAllRequests()
          navigationDelayedAlarm.addRequest({ navigateToSourceWithSingleClick(parentComponent.project, it, tree) }, 250)
        }
    }
  }
  internal val popup = CallUsagePopup.of(this, parentComponent)
  private val bottomCalleesList = CalleesListComponent(parentComponent, this, metric)
  /**
   * Lists are cached per node with soft values, so the memory can be reclaimed and the list
   * rebuilt on a later lookup.
   */
  private val calleesListCache = ContainerUtil.createConcurrentSoftValueMap<
    CallTreeNode<BaseCallStackElement>,
    CalleesListModel<BaseCallStackElement, CalleesListItem<BaseCallStackElement>>?,
    >()

  /**
   * This is written inside the producer passed to setDataAsync and read in the calleesListVisible
   * setter, so writes are marked volatile.
   */
  @Volatile
  private var lastCalleesListNode: CallTreeNode<BaseCallStackElement>? = null
  private val splitter = OnePixelSplitter(true, 0.5f).apply {
    firstComponent = treeTable
    secondComponent = bottomCalleesList
    secondComponent.isVisible = CommonProfilerUISettings.getInstance().state.callTreeState.showCalleesList
  }
  private val messages = ApplicationManager.getApplication().messageBus.connect()

  init {
    // Registered with the parent so that disposing the parent runs dispose and disconnects the
    // message bus.
    Disposer.register(parentComponent, this)
    addToLeft(createActionToolbar().component.apply {
      border = JBUI.Borders.compound(IdeBorderFactory.createBorder(SideBorder.RIGHT), border)
    })
    addToCenter(splitter)
    // Speed search matches the rendered text of a node's call; nodes without a call match on an
    // empty string.
    ExpandGroupsTreeSpeedSearch(parentComponent.groupingController, treeTable) {
      (it.lastPathComponent as? CallTreeNode<BaseCallStackElement>)?.data?.call?.let(::nodeText) ?: ""
    }.addChangeListener(FusAwareSpeedSearchListener(parentComponent.project, componentId))
    messages.subscribe(CallTreeFilterListener.TOPIC, this)
    // The model is still null here, so this installs an empty UI model and hides the callees list,
    // even if settings said to show it.
    update(model)
  }

  val isDiff
    get() = parentComponent.isDiff

  private fun update(model: RichCallTreeModel<BaseCallStackElement>?) {
    if (model == null) {
      splitter.secondComponent.isVisible = false
      treeTable.model = MainCallTreeUIModel()
      return
    }
    treeTable.model = MainCallTreeUIModel(model, metric, shouldUseDiffColumns = isDiff)
    splitter.secondComponent.isVisible = CommonProfilerUISettings.getInstance().state.callTreeState.showCalleesList
    // The first row is selected so that the callees list and the data keys have a node right away.
    // If that row is the only one, two levels are expanded so a lone root is not left collapsed.
    if (!treeTable.tree.isEmpty) {
      treeTable.tree.setSelectionRow(0)
      if (treeTable.tree.rowCount == 1) {
        FusAwareTreeExpansionListener.underSuppressedExpansion(treeTable.tree) { TreeUtil.expand(treeTable.tree, 2) }
      }
    }
  }

  override fun settingsChanged() = settingsChanged(treeTable) { it.fireModelChanged() }

  /**
   * Maps the tree's raw selection through the UI model's visible-node view. The result is null
   * when nothing is selected or the table holds another model type.
   */
  private fun selectedCallTreeNode(): CallTreeNode<BaseCallStackElement>? =
    (treeTable.model as? MainCallTreeUIModel)?.run {
      treeTable.tree.lastSelectedPathComponent?.let {
        getUIVisibleNodeView(it as CallTreeNode<BaseCallStackElement>).maybeWrappedVisibleTreeNode
      }
    }

  /**
   * A null node or a null model yields an empty list. Otherwise the list comes from the cache or
   * is computed, and lastCalleesListNode is recorded only when a list was produced.
   */
  private fun updateBottomCalleesList(node: CallTreeNode<BaseCallStackElement>?) {
    bottomCalleesList.setDataAsync {
      if (node == null) CalleesListModel.empty()
      else model?.let {
        calleesListCache.getOrPut(node) { it.calleesList(node) }?.also { lastCalleesListNode = node }
      } ?: CalleesListModel.empty()
    }
  }

  var calleesListVisible: Boolean
    get() = splitter.secondComponent.isVisible
    set(value) {
      splitter.secondComponent.isVisible = value
      CommonProfilerUISettings.getInstance().state.callTreeState.showCalleesList = value
      selectedCallTreeNode().also {
        if (it !== lastCalleesListNode) updateBottomCalleesList(it)
      }
    }

  internal fun nodeText(node: BaseCallStackElement) = parentComponent.callStackElementRenderer.getText(node)

  /**
   * Exposes the component id, the selected node, the model root and the selected call. A copy
   * provider is built around the raw tree selection.
   */
  override fun uiDataSnapshot(sink: DataSink) {
    sink[SELECTED_TAB_COMPONENT_ID] = componentId
    sink[SELECTED_CALL_USAGE] = selectedCallTreeNode()
    sink[MODEL_ROOT] = model?.callTree
    sink[SELECTED_ELEMENT] = selectedCallTreeNode()?.data?.call
    sink[PlatformDataKeys.COPY_PROVIDER] = CallTreeCopyProvider(
      treeTable.tree.lastSelectedPathComponent,
      this
    )
  }

  override fun dispose() {
    messages.disconnect()
  }
}
