/*
 * Shows sampling profiler data as three main tabs (flame graph, call tree, methods list), with one
 * EventState per call tree in the data. The first time an EventState is selected, it builds its
 * thread-to-model map on a pooled thread and precomputes recursion-folded variants. It then places
 * its own components into the shared main tab panels on the UI thread. EventStatesSynchronizer
 * tracks which state is shown: switching through its combobox removes the old state's components
 * and installs the new ones. Sub components made by createSubComponent nest inside this one, and
 * focus actions select a main tab before navigating the current state's component.
 */
package com.intellij.profiler.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.actionSystem.ex.AnActionListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.platform.util.coroutines.childScope
import com.intellij.profiler.PerformanceHintsManager
import com.intellij.profiler.ProfilerToolWindowManager
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.api.CallTreeBuildingData
import com.intellij.profiler.api.DiffProfilerData
import com.intellij.profiler.api.LazyCallTreeModelProviderImpl
import com.intellij.profiler.api.LazyCallTreeModelProviderWithProgress
import com.intellij.profiler.api.SamplingProfilerData
import com.intellij.profiler.api.SingleCallTreeProfilerData
import com.intellij.profiler.api.ValueMetric
import com.intellij.profiler.model.AllThreadsMerged
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.model.FoldedRecursionModel
import com.intellij.profiler.model.NoThreadInfoInProfilerData
import com.intellij.profiler.model.RichCallTreeModel
import com.intellij.profiler.model.ThreadInfo
import com.intellij.profiler.model.foldRecursionForNode
import com.intellij.profiler.model.noThreadInfoInThreadList
import com.intellij.profiler.profilerMessage
import com.intellij.profiler.statistics.FusAwareCommonProfilerActionsListener
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector.SnapshotActionFusDescriptor.PROFILER_FOCUS_IN_CT
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector.SnapshotActionFusDescriptor.PROFILER_FOCUS_IN_FG
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector.SnapshotActionFusDescriptor.PROFILER_FOCUS_IN_ML
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector.SnapshotActionFusDescriptor.PROFILER_RECURSION_CHECKBOX
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector.logEventOpened
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector.logSnapshotInteraction
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector.logTabOpened
import com.intellij.profiler.ui.callusage.CallTreeComponent
import com.intellij.profiler.ui.callusage.FlameGraphComponent
import com.intellij.profiler.ui.diff.CompareSnapshotsActionGroup
import com.intellij.profiler.ui.flamegraph.FlameGraphPanel
import com.intellij.profiler.ui.grouping.GroupingController
import com.intellij.profiler.ui.threadview.ThreadList
import com.intellij.profiler.ui.threadview.ThreadListSynchronizer
import com.intellij.profiler.ui.threadview.wrap
import com.intellij.ui.JBSplitter
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBPanelWithEmptyText
import com.intellij.ui.tabs.TabInfo
import com.intellij.ui.tabs.TabsListener
import com.intellij.ui.tree.TreeVisitor
import com.intellij.ui.treeStructure.Tree
import com.intellij.util.ui.components.BorderLayoutPanel
import com.intellij.util.ui.tree.TreeUtil
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.event.ActionListener
import java.util.EnumMap
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * Registers itself under parentDisposable in init. When parentDisposable is another instance of
 * this class, the component counts as a sub component, which changes the tab titles and hides the
 * compare-snapshots button.
 */
class MainCallTreeDataComponent(
  final override val project: Project,
  internal val profilerData: SamplingProfilerData,
  private val parentDisposable: Disposable,
  rootTabsManager: ProfilerTabsManager? = null,
  private val collapseRecursionByDefault: Boolean = false,
) : BorderLayoutPanel(), Disposable, ProfilerTabsManager, UiDataProvider {

  companion object {
    private val LOG = Logger.getInstance(MainCallTreeDataComponent::class.java)
  }

  /**
   * Child coroutine scope of the project's profiler UI scope; the grouping controller runs in it.
   */
  private val scope = project.profilerUiScope().childScope("Profiler UI")
  val groupingController = GroupingController(project, scope)
  val isDiff = profilerData is DiffProfilerData
  /**
   * True only when the parent disposable is another instance of this class, which is what
   * createSubComponent passes.
   */
  override val isSubComponent = parentDisposable is MainCallTreeDataComponent

  /**
   * An empty tree list is replaced by the EMPTY placeholder, so first() below cannot throw and
   * there is always at least one EventState.
   */
  private val allTrees = profilerData.trees.ifEmpty { listOf(CallTreeBuildingData.EMPTY) }
  private val initialTree = allTrees.first()
  private var currentTree = initialTree

  private val allStates = allTrees.map(::EventState)
  /**
   * Selecting the initial state during construction starts its asynchronous model build; the UI
   * updates that build makes are posted with invokeLater.
   */
  private val initialState = allStates.first { it.tree === initialTree }.apply { select() }
  /**
   * The event combobox is needed only when the data can hold several trees: not single-tree data,
   * not a diff wrapping single-tree data, and not the empty placeholder.
   */
  private val controllerRequired = profilerData !is SingleCallTreeProfilerData
                                   && (profilerData !is DiffProfilerData || profilerData.delegate !is SingleCallTreeProfilerData)
                                   && initialTree != CallTreeBuildingData.EMPTY
  private val statesSynchronizer = EventStatesSynchronizer(allStates, initialState)
  /**
   * Attaches a combobox as the side component only when it is required; otherwise the tab is
   * returned unchanged.
   */
  private fun withControllerIfNeeded(info: TabInfo, synchronizer: EventStatesSynchronizer = statesSynchronizer) = if (controllerRequired)
    info.setSideComponent(synchronizer.createCombobox())
  else info

  /**
   * Builds a side panel with the event combobox on the right and the compare-snapshots toolbar on
   * the left. Each call creates a new combobox from the same synchronizer, so all three main tabs
   * show one shared selection. If neither part is needed, the tab is returned untouched.
   */
  private fun withToolbar(tabInfo: TabInfo, synchronizer: EventStatesSynchronizer = statesSynchronizer): TabInfo {
    val diffButtonRequired = !isSubComponent && !isDiff
    if (!controllerRequired && !diffButtonRequired) return tabInfo
    val panel = BorderLayoutPanel()
    val panel1 = BorderLayoutPanel()
    if (controllerRequired) {
      panel1.addToRight(synchronizer.createCombobox())
    }
    if (diffButtonRequired) {
      val group = DefaultActionGroup().apply {
        add(CompareSnapshotsActionGroup(project, this@MainCallTreeDataComponent))
      }
      panel1.addToLeft(ActionManager.getInstance()
                         .createActionToolbar("ProfilerCallTreeBasedComponent", group, true).apply {
                           // Makes the toolbar's actions take their data context from this
                           // component, whose uiDataSnapshot publishes it under
                           // ProfilerTabsManager.KEY.
                           targetComponent = this@MainCallTreeDataComponent
                         }.component)
    }
    panel.addToRight(panel1)
    tabInfo.setSideComponent(panel)
    return tabInfo
  }

  /**
   * Renderer and metric follow currentTree, which select() sets at the end of a switch.
   */
  override val callStackElementRenderer: BaseCallStackElementRenderer get() = currentTree.renderer

  override val metric: ValueMetric
    get() = currentTree.metric

  /**
   * Delegates to the current state, so it returns the folded models while that state's checkbox is
   * on.
   */
  override val richCallModel: Map<ThreadInfo, RichCallTreeModel<BaseCallStackElement>>
    get() = currentState.richCallModel

  private val currentState: EventState
    get() = statesSynchronizer.sharedState

  /**
   * A top-level component passes null and becomes its own root; createSubComponent passes the
   * component that created the sub component.
   */
  override val rootTabsManager: ProfilerTabsManager =
    rootTabsManager ?: this

  /**
   * Tests rootTabsManager rather than parentDisposable; createSubComponent sets both to the
   * creator, so the two flags agree for components it creates.
   */
  private fun subTreeComponent() =
    rootTabsManager != this

  /**
   * Wraps dataBuilder in a lazy provider inside a new CallTreeBuildingData that reuses the current
   * tree's name, renderer and metric. The sub view's data is therefore computed only when its
   * state is first selected.
   */
  override fun createSubComponent(
    collapseRecursionByDefault: Boolean,
    dataBuilder: () -> Map<ThreadInfo, RichCallTreeModel<BaseCallStackElement>>,
  ): ProfilerTabsManager =
    MainCallTreeDataComponent(
      project,
      profilerData.createSubTreeProfilerData(
        CallTreeBuildingData(
          currentTree.readableStateName,
          currentTree.renderer,
          currentTree.metric,
          LazyCallTreeModelProviderImpl(dataBuilder),
        )
      ),
      this,
      this,
      collapseRecursionByDefault
    )

  /**
   * Each focus action selects its own main tab first, then navigates inside the current state's
   * component for that tab.
   */
  internal fun createFocusInMethodsListAction(elementSupplier: (AnActionEvent) -> BaseCallStackElement?): FocusInActionBase<BaseCallStackElement> =
    object : FocusInActionBase<BaseCallStackElement>(
      elementSupplier,
      CommonProfilerTabNameWithId.METHOD_LIST
    ) {
      override fun doFocus(element: BaseCallStackElement) {
        tabsPanel.select(methodsListTab.tab, true)
        currentState.calleesList.selectElement(element)
      }
    }

  internal fun createFocusInCallTreeAction(elementSupplier: (AnActionEvent) -> CallTreeNode<out BaseCallStackElement>?): FocusInActionBase<CallTreeNode<BaseCallStackElement>> =
    object : FocusInActionBase<CallTreeNode<BaseCallStackElement>>(
      elementSupplier,
      CommonProfilerTabNameWithId.CALL_TREE
    ) {
      override fun doFocus(element: CallTreeNode<BaseCallStackElement>) {
        tabsPanel.select(callTreeTab.tab, true)
        // The visitor stops at the path whose last user object is the same instance as element. A
        // node taken from a different model (for example, the other folding variant) is never
        // matched.
        TreeUtil.promiseSelect(currentState.callTree, TreeVisitor { path ->
          if (TreeUtil.getLastUserObject(path) === element) TreeVisitor.Action.INTERRUPT else TreeVisitor.Action.CONTINUE
        })
      }
    }

  internal fun createFocusInFlameChartAction(elementSupplier: (AnActionEvent) -> CallTreeNode<out BaseCallStackElement>?): FocusInActionBase<CallTreeNode<BaseCallStackElement>> =
    object : FocusInActionBase<CallTreeNode<BaseCallStackElement>>(
      elementSupplier,
      CommonProfilerTabNameWithId.FLAME_GRAPH
    ) {
      override fun doFocus(element: CallTreeNode<BaseCallStackElement>) {
        tabsPanel.select(flameGraphTab.tab, true)
        currentState.flameGraphPanel.selectNode(element)
      }
    }

  /**
   * Each main tab starts as an empty panel whose empty text carries the loading, error or no-data
   * message; EventState.setComponent later adds real content to its CENTER.
   */
  private val flameGraphTab = TabHolder(
    withToolbar(TabInfo(JBPanelWithEmptyText(BorderLayout()))),
    CommonProfilerTabNameWithId.getFlameGraph(isSubComponent)
  )
  private val callTreeTab = TabHolder(
    withToolbar(TabInfo(JBPanelWithEmptyText(BorderLayout()))),
    CommonProfilerTabNameWithId.getCallTree(isSubComponent)
  )
  private val methodsListTab = TabHolder(
    withToolbar(TabInfo(JBPanelWithEmptyText(BorderLayout()))),
    CommonProfilerTabNameWithId.getMethodList(isSubComponent)
  )

  private val mainTabs = listOf(flameGraphTab.tab, callTreeTab.tab, methodsListTab.tab)

  /**
   * Maps tabs to the identifiers used for usage logging. addTab(TabHolder) adds entries, and
   * selecting a tab without an entry leaves currentTabInfo unchanged.
   */
  private val tabsWithIdentifier: MutableMap<TabInfo, ProfilerTabComponentNameWithId> = mutableMapOf(
    flameGraphTab.tab to flameGraphTab.data,
    callTreeTab.tab to callTreeTab.data,
    methodsListTab.tab to methodsListTab.data,
  )

  /**
   * Each EventState keeps one flame graph and one call tree per value, shown through a CardLayout
   * whose card names are the enum names.
   */
  private enum class FoldingState {
    FOLDED,
    UNFOLDED,
  }

  /**
   * select() dispatches on this value; a state moves from NOT_STARTED to IN_PROGRESS, then to one
   * of the two finished values.
   */
  private enum class DataBuildingState {
    NOT_STARTED,
    IN_PROGRESS,
    FINISHED_NORMALLY,
    FINISHED_WITH_ERROR,
  }

  /**
   * Holds the components and models of one call tree. Components are created eagerly on
   * construction, while models stay empty until the asynchronous build stores them.
   */
  inner class EventState(val tree: CallTreeBuildingData) {

    private val metric = tree.metric

    /**
     * Both maps stay empty until the build finishes. foldedRichModel holds only threads whose tree
     * has a single visible root and for which folding returned a model.
     */
    private var baseRichModel: Map<ThreadInfo, RichCallTreeModel<BaseCallStackElement>> = emptyMap()
    private var foldedRichModel: Map<ThreadInfo, FoldedRecursionModel<BaseCallStackElement>> = emptyMap()

    private val flameGraphMap = EnumMap<FoldingState, FlameGraphComponent>(FoldingState::class.java).apply {
      put(FoldingState.FOLDED, FlameGraphComponent(project, this@MainCallTreeDataComponent, metric))
      put(FoldingState.UNFOLDED, FlameGraphComponent(project, this@MainCallTreeDataComponent, metric))
    }
    private val callTreeMap = EnumMap<FoldingState, CallTreeComponent>(FoldingState::class.java).apply {
      put(FoldingState.FOLDED, CallTreeComponent(this@MainCallTreeDataComponent, metric))
      put(FoldingState.UNFOLDED, CallTreeComponent(this@MainCallTreeDataComponent, metric))
    }
    private val methodsListComp = MainMethodsListComponent(this@MainCallTreeDataComponent, metric)
    val calleesList = methodsListComp.calleesList

    val flameGraphPanel: FlameGraphPanel<CallTreeNode<BaseCallStackElement>>
      get() = flameGraphMap.getValue(foldingState).flameGraphPanel
    val callTree: Tree
      get() = callTreeMap.getValue(foldingState).treeTable.tree

    /**
     * Index 0 sits above the flame graph and index 1 above the call tree.
     */
    private val checkBoxes = listOf(JBCheckBox(), JBCheckBox())

    private var foldingState = FoldingState.UNFOLDED

    /**
     * Remembers the user's fold choice, starting from collapseRecursionByDefault; onThreadSelected
     * applies it whenever a folded variant exists.
     */
    private var lastManualUpdatedState = collapseRecursionByDefault
    private val flameGraphWrapper = createWrapper(checkBoxes[0], flameGraphMap)
    private val callTreeWrapper = createWrapper(checkBoxes[1], callTreeMap)

    /**
     * When folded, threads with no folded variant are missing from the returned map, so lookups
     * for them give null.
     */
    val richCallModel: Map<ThreadInfo, RichCallTreeModel<BaseCallStackElement>>
      get() =
        if (foldingState == FoldingState.FOLDED) {
          foldedRichModel.mapValues { it.value.model }
        }
        else {
          baseRichModel
        }

    /**
     * Shared by the build, which checks it for cancellation, and by the dispose callback, which
     * cancels it.
     */
    private val asyncModelProgressIndicator = EmptyProgressIndicator()

    // Both checkboxes mirror each other; only a user-driven change switches the folding state
    private val myCheckBoxListener = ActionListener { e ->
      val selected = (e.source as JCheckBox).isSelected
      // Setting isSelected programmatically fires no ActionEvent, so mirroring the other checkbox
      // does not re-enter this listener.
      checkBoxes.filter { it != e.source }.forEach {
        it.isSelected = selected
      }
      // A value equal to the remembered choice is ignored, so logging and the card switch happen
      // only on a real change.
      if (selected == lastManualUpdatedState) {
        return@ActionListener
      }
      foldingState = if (selected) FoldingState.FOLDED else FoldingState.UNFOLDED
      lastManualUpdatedState = selected
      logSnapshotInteraction(project, PROFILER_RECURSION_CHECKBOX, currentTabInfo)
      updateUIWhenCheckBoxChanged(foldingState)
    }

    init {
      // Disposing the outer component cancels a build that is still running.
      Disposer.register(this@MainCallTreeDataComponent) {
        if (asyncModelProgressIndicator.isRunning && !asyncModelProgressIndicator.isCanceled) {
          asyncModelProgressIndicator.cancel()
        }
      }
      checkBoxes.forEach {
        it.isSelected = lastManualUpdatedState
        it.addActionListener(myCheckBoxListener)
      }
    }

    /**
     * select() uses this to log how long the previous event stayed open before the switch.
     */
    private var eventLastOpenedTimestamp = System.currentTimeMillis()

    private var dataBuildingState = DataBuildingState.NOT_STARTED

    /**
     * When another state is selected, it reads this value so the same thread stays selected after
     * switching events.
     */
    private var lastSelectedThread: ThreadInfo = AllThreadsMerged

    private val eventNameForLogs = "event '${tree.readableStateName}'"
    private val callTreeName =
      if (isDiff) profilerMessage("ui.diff.call.tree.build.name") else profilerMessage("ui.call.tree.build.name")

    private val loadingMsg = profilerMessage("ui.build.call.tree.model", callTreeName)
    private val errorMsg = profilerMessage("ui.cant.build.call.tree.model", callTreeName)

    /**
     * Three thread lists (one per main tab) share one synchronizer, so choosing a thread in one
     * tab updates the other two. The list is lazy so that it is first built from richCallModel in
     * setMainTabsUI, after the models are stored.
     */
    private val syncedThreadPanels: List<ThreadList> by lazy {
      ThreadListSynchronizer(richCallModel, metric) { selectedThread ->
        onThreadSelected(selectedThread)
      }.let { synchronizer ->
        List(3) {
          ThreadList(synchronizer, project, currentTabInfo)
        }
      }
    }
    /**
     * Records what this state put into each tab, so resetComponents can remove exactly those
     * components.
     */
    private val tabComponents: MutableMap<TabInfo, JComponent> = LinkedHashMap()

    /**
     * First logs how long the previous event was open and removes the old state's components. It
     * then acts on the build state: start the build, show progress, install the tabs (keeping the
     * old thread) or show the error. currentTree is updated last.
     */
    fun select(oldState: EventState? = null) {
      PerformanceHintsManager.getInstance(project).onEventSelectionChange(parentDisposable, tree.readableStateName)
      val currentTimeMs = System.currentTimeMillis()
      // Events without an id are not logged.
      if (oldState != null && tree.id != null) {
        logEventOpened(project, tree.id, currentTimeMs - oldState.eventLastOpenedTimestamp)
      }
      eventLastOpenedTimestamp = currentTimeMs
      oldState?.resetComponents()
      when (dataBuildingState) {
        DataBuildingState.NOT_STARTED -> setDataAsyncOnce { indicator ->
          with(tree.callTreeModelProvider) {
            if (this is LazyCallTreeModelProviderWithProgress) {
              // A provider that reports progress gets the shared indicator, so its own work can be
              // cancelled with the build.
              installIndicator(indicator)
            }
            model
          }
        }

        DataBuildingState.IN_PROGRESS -> setProgressUI()
        DataBuildingState.FINISHED_NORMALLY -> setMainTabsUI(oldState?.lastSelectedThread)
        DataBuildingState.FINISHED_WITH_ERROR -> setErrorUI()
      }
      currentTree = tree
    }

    // Builds the models on a pooled thread and precomputes the recursion-folded variants
    private fun setDataAsyncOnce(producer: (ProgressIndicator) -> Map<ThreadInfo, RichCallTreeModel<BaseCallStackElement>>) {
      // Guarantees at most one build per state; only the NOT_STARTED branch of select() calls
      // this.
      require(dataBuildingState == DataBuildingState.NOT_STARTED)
      dataBuildingState = DataBuildingState.IN_PROGRESS
      // Runs under runProcess with the indicator so checkCanceled calls work. Results are handed
      // to the UI thread with invokeLater, so fields read by Swing code change there.
      ApplicationManager.getApplication().executeOnPooledThread {
        ProgressManager.getInstance().runProcess(Runnable {
          try {
            setProgressUI()
            val calculatedBaseRichModel = producer(asyncModelProgressIndicator)
            val calculatedFoldedRichModel = mutableMapOf<ThreadInfo, FoldedRecursionModel<BaseCallStackElement>>()
            asyncModelProgressIndicator.checkCanceled()
            calculatedBaseRichModel.forEach { (thread, model) ->
              asyncModelProgressIndicator.checkCanceled()
              // Folding is attempted only when the root has exactly one child; with zero or
              // several children, the thread gets no folded variant.
              val visibleRoot = model.callTree.children.singleOrNull()
              if (visibleRoot != null) {
                model.foldRecursionForNode(visibleRoot)?.let {
                  calculatedFoldedRichModel[thread] = it
                }
              }
            }

            ApplicationManager.getApplication().invokeLater {
              baseRichModel = calculatedBaseRichModel
              foldedRichModel = calculatedFoldedRichModel
              // Only the shown state installs its tabs now; any other state gets FINISHED_NORMALLY
              // and installs them on its next select().
              if (this@EventState == currentState) {
                setMainTabsUI()
              }
              dataBuildingState = DataBuildingState.FINISHED_NORMALLY
              LOG.info("Profiler data for $eventNameForLogs built successfully")
            }
          }
          catch (ex: Exception) {
            // Cancellation shows no error and logs nothing, but the state still ends as
            // FINISHED_WITH_ERROR, so a later select() shows the error text.
            if (ex !is ProcessCanceledException) {
              setErrorUI()
              LOG.error("Profiler data building for $eventNameForLogs failed with exception", ex)
            }
            dataBuildingState = DataBuildingState.FINISHED_WITH_ERROR
          }
        }, asyncModelProgressIndicator)
      }
    }

    private fun setProgressUI() {
      ApplicationManager.getApplication().invokeLater {
        // The text appears only while a tab panel has no content added.
        mainTabs.forEach { (it.component as JBPanelWithEmptyText).emptyText.text = loadingMsg }
      }
    }

    private fun setErrorUI() {
      ApplicationManager.getApplication().invokeLater {
        mainTabs.forEach { (it.component as JBPanelWithEmptyText).emptyText.text = errorMsg }
      }
    }

    /**
     * Puts the checkbox on top and a CardLayout panel below, with one card per FoldingState named
     * by its toString(), for example "FOLDED".
     */
    private fun createWrapper(checkBox: JBCheckBox, components: Map<FoldingState, JComponent>) =
      BorderLayoutPanel().apply {
        addToTop(checkBox)
        val wrapper = JPanel(CardLayout())
        components.forEach {
          wrapper.add(it.key.toString(), it.value)
        }
        addToCenter(wrapper)
      }

    /**
     * Switches both card panels and makes the visible variant the focus target of its tab.
     */
    private fun updateUIWhenCheckBoxChanged(newFoldingState: FoldingState) {
      flameGraphWrapper.showContent(newFoldingState)
      callTreeWrapper.showContent(newFoldingState)
      flameGraphTab.tab.setPreferredFocusableComponent(
        flameGraphMap.getValue(newFoldingState).flameGraphPanel as JComponent)
      callTreeTab.tab.setPreferredFocusableComponent(
        callTreeMap.getValue(newFoldingState).treeTable as JComponent)
      methodsListTab.tab.setPreferredFocusableComponent(methodsListComp as JComponent)
    }

    /**
     * Finds the CardLayout panel that createWrapper added as a direct child; the !! fails if the
     * wrapper layout changes.
     */
    private fun BorderLayoutPanel.showContent(foldingState: FoldingState) {
      components
        .filterIsInstance<JPanel>()
        .firstOrNull { it.layout is CardLayout }!!
        .let {
          (it.layout as CardLayout).show(it, foldingState.toString())
        }
    }

    /**
     * Diff views show the component without a thread list around it.
     */
    private fun ThreadList.wrapIfNeeded(component: JComponent): JComponent {
      return if (isDiff) {
        component
      }
      else {
        wrap(component) as JComponent
      }
    }

    /**
     * Handles three cases: an empty model gets the no-data text, data without thread info gets
     * bare components, and anything else gets components wrapped with synced thread lists. In the
     * last case, the preferred thread is selected, or AllThreadsMerged when none is given.
     */
    private fun setMainTabsUI(preferredThread: ThreadInfo? = null) {
      val model = baseRichModel
      if (model.isEmpty()) {
        mainTabs.forEach {
          (it.component as JBPanelWithEmptyText).emptyText.text = profilerMessage("ui.no.sampling.data")
        }
      }
      else if (noThreadInfoInThreadList(richCallModel.keys)) {
        setComponent(flameGraphTab.tab, flameGraphWrapper)
        setComponent(callTreeTab.tab, callTreeWrapper)
        setComponent(methodsListTab.tab, methodsListComp)
        // defaultCall is true, so this automatic selection is not logged as a user action.
        onThreadSelected(NoThreadInfoInProfilerData, true)
      }
      else {
        syncedThreadPanels.run {
          setComponent(flameGraphTab.tab, this[0].wrapIfNeeded(flameGraphWrapper))
          setComponent(callTreeTab.tab, this[1].wrapIfNeeded(callTreeWrapper))
          setComponent(methodsListTab.tab, this[2].wrapIfNeeded(methodsListComp))
          // The flag lives on the outer component, so only one proportion listener is added across
          // all states.
          if (!proportionsSynchronizingListenerAdded) {
            proportionsSynchronizingListenerAdded = true
            // Keeps the thread list splitter proportion the same when switching between main tabs
            tabsPanel.addListener(object : TabsListener {
              override fun selectionChanged(oldSelection: TabInfo?, newSelection: TabInfo?) {
                if (oldSelection !in mainTabs || newSelection !in mainTabs) return
                // Uses the first JBSplitter directly inside each tab's component; if either tab
                // has none, nothing is copied.
                val oldSplitter = oldSelection?.component?.components?.filterIsInstance<JBSplitter>()?.firstOrNull() ?: return
                val newSplitter = newSelection?.component?.components?.filterIsInstance<JBSplitter>()?.firstOrNull() ?: return
                newSplitter.proportion = oldSplitter.proportion
              }
            })
          }
          this[0].synchronizer.select(preferredThread ?: AllThreadsMerged)
        }
      }
      // Refreshes layout after components were added or the empty text changed.
      mainTabs.forEach { it.revalidate() }
      tabsPanel.updateUI()
      revalidate()
      repaint()
    }

    /**
     * Loads the thread's models into both variants, then picks the shown variant. Example: in a
     * top-level component, a thread with a folded model still gets twoVariants false, so the
     * checkbox is hidden and the unfolded variant is shown.
     */
    private fun onThreadSelected(thread: ThreadInfo, defaultCall: Boolean = false) {
      if (!defaultCall) {
        logThreadSelected(thread)
      }
      lastSelectedThread = thread
      val foldedModel = foldedRichModel[thread]
      val twoVariants = subTreeComponent() && foldedModel != null
      if (twoVariants) {
        val recursionCount = foldedModel!!.recursionCount
        val model = foldedModel.model
        updateFlameGraphAndCallTree(model, FoldingState.FOLDED)
        checkBoxes.forEach {
          it.text = collapseRecursionCallsActionText(recursionCount)
        }
      }
      checkBoxes.forEach { it.isVisible = twoVariants }
      val model = baseRichModel[thread]
      updateFlameGraphAndCallTree(model, FoldingState.UNFOLDED)
      // Example: with a remembered choice of true and a thread that has no folded model, the
      // result is UNFOLDED.
      foldingState = if (lastManualUpdatedState && twoVariants) FoldingState.FOLDED else FoldingState.UNFOLDED
      updateUIWhenCheckBoxChanged(foldingState)
      // Reads richCallModel after foldingState is set, so the methods list matches the shown
      // variant.
      methodsListComp.model = richCallModel[thread]
    }

    private fun logThreadSelected(thread: ThreadInfo) {
      logSnapshotInteraction(project, getSelectThreadActionDescriptor(thread), currentTabInfo)
    }

    private fun updateFlameGraphAndCallTree(
      model: RichCallTreeModel<BaseCallStackElement>?,
      foldingState: FoldingState,
    ) {
      // The flame graph takes only the call tree, while the call tree component takes the whole
      // model; a null model clears both.
      flameGraphMap.getValue(foldingState).model = model?.callTree
      callTreeMap.getValue(foldingState).model = model
    }

    /**
     * Removes only the components this state added, then clears the record so a later setComponent
     * adds them again.
     */
    private fun resetComponents() {
      tabComponents.forEach { (tab, component) ->
        tab.component.run {
          remove(component)
          revalidate()
          repaint()
        }
      }
      tabComponents.clear()
    }

    /**
     * computeIfAbsent makes this once per tab: a second call for the same tab keeps the first
     * component and ignores the new one until resetComponents runs.
     */
    fun setComponent(tab: TabInfo, component: JComponent) {
      tabComponents.computeIfAbsent(tab) { newTab ->
        newTab.component.run {
          add(component, BorderLayout.CENTER)
          revalidate()
          repaint()
        }
        component
      }
    }
  }

  /**
   * Holds the state shared by every combobox created from one instance; the main tabs all use
   * statesSynchronizer.
   */
  private class EventStatesSynchronizer(
    val states: List<EventState>,
    initialState: EventState,
  ) {
    var sharedState: EventState = initialState

    fun createCombobox(): JComponent =
      LabeledComboBox(
        states,
        profilerMessage("ui.select.event.combobox.label"),
        { value ->
          append(value.tree.readableStateName)
        },
        { sharedState },
        { newState ->
          if (newState != sharedState) {
            // The new state receives the old one so it can log the time spent and remove the old
            // state's components.
            val oldState = sharedState
            sharedState = newState
            newState.select(oldState)
          }
        },
      )
  }

  /**
   * Updated by the tab selection listener, and passed to usage logging and to new thread lists.
   */
  internal var currentTabInfo: ProfilerTabComponentNameWithId = flameGraphTab.data
    private set

  private val tabsPanel = JBRunnerClosableTabs(project, parentDisposable).apply {
    addListener(object : TabsListener {
      // Time of the last selection change; the next known tab switch logs the time elapsed since
      // it.
      var currentTabOpenedTimeMs: Long = -1

      override fun selectionChanged(oldSelection: TabInfo?, newSelection: TabInfo?) {
        // Logs only switches between two existing tabs to a tab with a registered identifier.
        if (oldSelection != null && newSelection != null) {
          tabsWithIdentifier[newSelection]?.let {
            currentTabInfo = it
            logTabOpened(this@MainCallTreeDataComponent.project, it, System.currentTimeMillis() - currentTabOpenedTimeMs)
          }
        }
        currentTabOpenedTimeMs = System.currentTimeMillis()
      }
    })
  }

  private var proportionsSynchronizingListenerAdded = false

  override fun addTab(tab: TabInfo, isClosable: Boolean, select: Boolean, openTree: Boolean) {
    val tabProbablyWithController =
      if (openTree) {
        // Tabs opened for a tree get a combobox bound to a synchronizer that holds only the
        // current state, so it shows the event but cannot change the shared selection.
        withControllerIfNeeded(tab, EventStatesSynchronizer(listOf(currentState), currentState))
      }
      else tab
    // Closable tabs are selected through addClosableTab's flag; other tabs are selected explicitly
    // afterwards.
    if (isClosable) {
      tabsPanel.addClosableTab(tabProbablyWithController, select)
    }
    else {
      tabsPanel.addTab(tabProbablyWithController)
      if (select) {
        tabsPanel.select(tabProbablyWithController, true)
      }
    }
  }

  override fun addTab(tabHolder: TabHolder, isClosable: Boolean, select: Boolean, openTree: Boolean) {
    // Registered before adding, so the selection listener can log the tab when addTab selects it.
    tabsWithIdentifier[tabHolder.tab] = tabHolder.data
    addTab(tabHolder.tab, isClosable, select, openTree)
  }

  init {
    // Main tabs are added in flame graph, call tree, methods list order; sub-tree components open
    // on the call tree tab.
    tabsPanel.addTab(flameGraphTab.tab)
    tabsPanel.addTab(callTreeTab.tab)
    tabsPanel.addTab(methodsListTab.tab)
    add(tabsPanel)
    if (subTreeComponent()) {
      tabsPanel.select(callTreeTab.tab, true)
    }
    // Disposal runs from parentDisposable to this component to the grouping controller; each
    // EventState also registers its cancel callback on this component.
    Disposer.register(parentDisposable, this)
    Disposer.register(this, groupingController)
    // The subscription ends when parentDisposable is disposed.
    ApplicationManager.getApplication().messageBus.connect(parentDisposable).subscribe(
      AnActionListener.TOPIC,
      FusAwareCommonProfilerActionsListener(this)
    )
  }

  override fun dispose() {
    // Removes the component from its Swing parent on disposal.
    this.parent?.remove(this)
  }

  override fun uiDataSnapshot(sink: DataSink) {
    sink[ProfilerTabsManager.KEY] = this
  }

  /**
   * Base for the focus actions. The action is enabled only when elementSupplier finds an element,
   * and it is named after the target tab.
   */
  abstract class FocusInActionBase<FocusElement>(
    private val elementSupplier: (AnActionEvent) -> FocusElement?,
    private val componentNameWithId: ProfilerTabComponentNameWithId,
  ) : AnAction(profilerMessage("ui.focus.action", componentNameWithId.title)) {

    /**
     * Picks the usage descriptor from the tab identifier; other identifiers log nothing. Logging
     * happens before the element check, so a click with no element is still logged.
     */
    override fun actionPerformed(e: AnActionEvent) {
      (
        if (componentNameWithId == CommonProfilerTabNameWithId.FLAME_GRAPH) {
          PROFILER_FOCUS_IN_FG
        }
        else if (componentNameWithId == CommonProfilerTabNameWithId.CALL_TREE) {
          PROFILER_FOCUS_IN_CT
        }
        else if (componentNameWithId == CommonProfilerTabNameWithId.METHOD_LIST) {
          PROFILER_FOCUS_IN_ML
        }
        else null
        )
        ?.let {
          logSnapshotInteraction(it, e)
        }
      val element = elementSupplier(e) ?: return
      // Any exception from doFocus becomes a warning balloon when the event has a project and is
      // not rethrown.
      try {
        doFocus(element)
      }
      catch (ex: Exception) {
        e.project?.let {
          ProfilerToolWindowManager.getInstance(it)
            .showWarningBalloon(profilerMessage("ui.focus.error", componentNameWithId.title))
        }
      }
    }

    abstract fun doFocus(element: FocusElement)

    override fun update(e: AnActionEvent) {
      e.presentation.isEnabledAndVisible = elementSupplier(e) != null
    }

    /**
     * update() runs on a background thread, so elementSupplier is called off the UI thread.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.BGT
  }
}
