/*
 * Shows a profiler's flat method list above a tabbed panel with back traces, merged callees and
 * callees for the selected method. Setting `model` clears the three per-method caches and reloads
 * the top list asynchronously. Selecting a row may schedule source navigation, then hands each
 * bottom tab a task that builds its data from the current model, memoized per selected element.
 * Bottom tabs sit in `LazyWrapper`s, so a tab's task runs only once its panel has loaded. Later
 * selections reload only tabs already loaded.
 */
package com.intellij.profiler.ui

import com.github.benmanes.caffeine.cache.Caffeine
import com.intellij.openapi.Disposable
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.profiler.CommonProfilerUISettings
import com.intellij.profiler.navigateToSourceWithSingleClick
import com.intellij.profiler.profilerMessage
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.api.ValueMetric
import com.intellij.profiler.model.BackTracesCallTree
import com.intellij.profiler.model.CalleesListItem
import com.intellij.profiler.model.CalleesListModel
import com.intellij.profiler.model.MergedCallTree
import com.intellij.profiler.model.RichCallTreeModel
import com.intellij.profiler.ui.callusage.createActionToolbar
import com.intellij.ui.IdeBorderFactory
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.SideBorder
import com.intellij.ui.tabs.TabInfo
import com.intellij.util.Alarm
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import java.util.concurrent.ConcurrentMap
import javax.swing.JComponent

/**
 * A component that displays the main list of methods with an accompanying tabbed bottom panel that displays
 * merged callers, merged callees, and a list of callees for the selected method.
 */
class MainMethodsListComponent(parentComponent: MainCallTreeDataComponent, metric: ValueMetric) :
  BorderLayoutPanel(), Disposable {

  /**
   * Defers filling a component until its `LazyPanel` loads. Only the most recent task is kept.
   * Before the first load, `update` just stores the task. After it, `update` asks the panel to
   * reload, which runs the loader and so the stored task again.
   */
  private class LazyWrapper<T : JComponent>(project: Project, component: T, loadText: String, isAutoload: Boolean) {
    /**
     * Becomes true after the loader has run once; until then `update` must not trigger a reload.
     */
    private var loaded = false
    /**
     * Replaced on every `update`, so intermediate selections made before loading are dropped and
     * only the last one is computed.
     */
    private var pendingTask: ((T) -> Unit)? = null

    // Runs the last requested task on first load and marks the wrapper as loaded
    private val load = { _: ProgressIndicator ->
      pendingTask?.invoke(component)
      loaded = true
      component
    }

    /**
     * The loader returns the same component instance each time, so reloads refill it rather than
     * swapping it.
     */
    val lazyPanel = LazyPanel(project, loadText, isAutoloadEnable = isAutoload, loader = load)

    fun update(task: (T) -> Unit) {
      pendingTask = task
      // Passes false to `loadLater`, whose meaning is defined by `LazyPanel`.
      if (loaded) lazyPanel.loadLater(false)
    }
  }

  /**
   * The caches are keyed only by call stack element, so they must be cleared when the model
   * changes. Otherwise trees built from the previous model would be returned.
   */
  var model: RichCallTreeModel<BaseCallStackElement>? = null
    set(value) {
      // Reassigning the same model keeps the caches and skips reloading the top list.
      if (field == value) return
      field = value
      backTracesCache.clear()
      mergedCallsCache.clear()
      bottomCalleesListCache.clear()
      update(value)
    }

  /**
   * Each of the three tab wrappers is created with autoload disabled.
   */
  private val backTraces = LazyWrapper(
    parentComponent.project,
    BackTracesPanel(parentComponent.project, parentComponent.callStackElementRenderer,
                    metric, CommonProfilerTabNameWithId.getBackTraces(parentComponent.isSubComponent)),
    profilerMessage("ui.compute.back.traces.action"), false)
  private val mergedCalls = LazyWrapper(
    parentComponent.project,
    MergedCalleesPanel(parentComponent.project, parentComponent.callStackElementRenderer, metric,
                       CommonProfilerTabNameWithId.getMergedCallees(parentComponent.isSubComponent)),
    profilerMessage("ui.compute.merged.callees.action"), false)
  private val bottomCalleesList = LazyWrapper(
    parentComponent.project,
    CalleesListComponent(parentComponent, this, metric),
    profilerMessage("ui.compute.callee.list.action"), false)


  /**
   * Created with this component as parent, so pending navigation requests are tied to its
   * disposal.
   */
  private val navigationDelayedAlarm = Alarm(this)

  val calleesList = CalleesListComponent(parentComponent, this, metric,
                                         CommonProfilerTabNameWithId.getMethodList(parentComponent.isSubComponent),
                                         { node: CalleesListItem<BaseCallStackElement>? ->
                                           val call = node?.call
                                           // Navigation happens only when the method list tab is
                                           // current and a real call is selected; the tab tasks
                                           // below still run for a null selection.
                                           if (call != null && parentComponent.currentTabInfo == CommonProfilerTabNameWithId.METHOD_LIST) {
                                             if (CommonProfilerUISettings.getInstance().state.callTreeState.navigateToSelected) {
                                               // Cancelling before adding means quick selection
                                               // changes navigate only to the last one, 250 ms
                                               // after it.
                                               navigationDelayedAlarm.cancelAllRequests()
                                               navigationDelayedAlarm.addRequest({
                                                                                   navigateToSourceWithSingleClick(
                                                                                     parentComponent.project, call, this)
                                                                                 }, 250)
                                             }
                                           }

                                           backTraces.update { task ->
                                             task.setDataAsync {
                                               // A null selection or missing model yields null data
                                               // for the panel.
                                               call?.let { selected ->
                                                 model?.let { m ->
                                                   backTracesCache.getOrPut(selected) {
                                                     // A null result is stored as the `Empty` sentinel
                                                     // because concurrent maps reject null values.
                                                     // `takeIf` turns it back into null, so a method
                                                     // without back traces is computed once and the panel
                                                     // still receives null.
                                                     m.mergedBackTraceTree(selected)
                                                     ?: BackTracesCallTree.Empty as BackTracesCallTree<BaseCallStackElement>
                                                   }.takeIf { tree -> tree != BackTracesCallTree.Empty }
                                                 }
                                               }
                                             }
                                           }

                                           mergedCalls.update { task ->
                                             task.setDataAsync {
                                               call?.let { selected ->
                                                 model?.let { m ->
                                                   mergedCallsCache.getOrPut(selected) {
                                                     // Uses the same sentinel scheme as back traces, so a
                                                     // missing merged tree is cached once and passed on
                                                     // as null.
                                                     m.mergedCallTree(selected)
                                                     ?: MergedCallTree.Empty as MergedCallTree<BaseCallStackElement>
                                                   }.takeIf { tree -> tree != MergedCallTree.Empty }
                                                 }
                                               }
                                             }
                                           }

                                           bottomCalleesList.update { component ->
                                             component.setDataAsync {
                                               // Unlike the other tabs, this one always receives a
                                               // model, which is empty when nothing is selected or
                                               // no model is set.
                                               if (call == null) CalleesListModel.empty()
                                               else model?.let { m ->
                                                 bottomCalleesListCache.getOrPut(call) { m.calleesList(call) }
                                               } ?: CalleesListModel.empty()
                                             }
                                           }
                                         })


  /**
   * Soft values let the garbage collector drop cached trees under memory pressure; the next
   * selection of that element recomputes them.
   */
  private val backTracesCache: ConcurrentMap<BaseCallStackElement, BackTracesCallTree<BaseCallStackElement>> =
    Caffeine.newBuilder().softValues().build<BaseCallStackElement, BackTracesCallTree<BaseCallStackElement>>().asMap()
  private val mergedCallsCache: ConcurrentMap<BaseCallStackElement, MergedCallTree<BaseCallStackElement>> =
    Caffeine.newBuilder().softValues().build<BaseCallStackElement, MergedCallTree<BaseCallStackElement>>().asMap()
  /**
   * Holds callee lists per element with soft values, so entries dropped by the collector are
   * rebuilt on demand.
   */
  private val bottomCalleesListCache = ContainerUtil.createConcurrentSoftValueMap<BaseCallStackElement, CalleesListModel<BaseCallStackElement, CalleesListItem<BaseCallStackElement>>>()

  init {
    // Disposing the parent disposes this component, and with it the alarm and the three lazy
    // panels registered below.
    Disposer.register(parentComponent, this)
    Disposer.register(this, backTraces.lazyPanel)
    Disposer.register(this, mergedCalls.lazyPanel)
    Disposer.register(this, bottomCalleesList.lazyPanel)

    val toolbar = createActionToolbar()
    // Adds a right-side line to the toolbar while keeping its existing border.
    addToLeft(toolbar.component.apply {
      border = JBUI.Borders.compound(
        IdeBorderFactory.createBorder(SideBorder.RIGHT),
        border)
    })

    val tabs = MethodsListBottomTabs(this).apply {
      addTab(TabInfo(backTraces.lazyPanel).setText(profilerMessage("ui.backtrace.view.title")))
      addTab(TabInfo(mergedCalls.lazyPanel).setText(profilerMessage("ui.merged.calls.view.title")))
      addTab(TabInfo(bottomCalleesList.lazyPanel).setText(profilerMessage("ui.callee.list.view.title")))
    }

    // Vertical split that gives 60% of the height to the method list and the rest to the tabs.
    addToCenter(OnePixelSplitter(true, 0.6f).apply {
      firstComponent = calleesList
      secondComponent = tabs
    })

    // `model` is still null here, so this fills the list with an empty model until a model is
    // assigned.
    update(model)
  }

  /**
   * Reads only the argument, so the setter can pass the new value directly.
   */
  private fun update(model: RichCallTreeModel<BaseCallStackElement>?) {
    calleesList.setDataAsync {
      model?.allCalleesList() ?: CalleesListModel.empty()
    }
  }

  /**
   * Nothing to release here; the child disposables registered in `init` are disposed through
   * `Disposer`.
   */
  override fun dispose() {
  }

}
