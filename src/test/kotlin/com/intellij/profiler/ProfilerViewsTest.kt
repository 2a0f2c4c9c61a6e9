/*
 * Drives the profiler's dump views end to end. Most tests write a collapsed-stacks text, open it
 * with the host's open action into a tool-window tab, wait for the wanted view to appear in that
 * tab's component tree, and then check its numbers. Swing state is read or changed only inside
 * onEdt. waitFor polls a condition on the event thread until it holds or ten seconds pass, because
 * views fill in after the tab appears. Tests that change shared UI settings put them back in
 * finally blocks, so later tests start from the same values.
 */
package com.intellij.profiler

import com.intellij.launcher.Host
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.api.CallTreeBuildingData
import com.intellij.profiler.api.LazyCallTreeModelProviderWithProgress
import com.intellij.profiler.api.MultipleCallTreesProfilerData
import com.intellij.profiler.api.SamplesCountMetric
import com.intellij.profiler.api.SingleCallTreeProfilerData
import com.intellij.profiler.diff.ProfilerSnapshotComparator
import com.intellij.profiler.model.AllThreadsMerged
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.model.CalleesListItem
import com.intellij.profiler.model.JVMThread
import com.intellij.profiler.ui.BaseCallStackElementRenderer
import com.intellij.profiler.ui.CalleesListComponent
import com.intellij.profiler.ui.MainCallTreeDataComponent
import com.intellij.profiler.model.allNodesIterable
import com.intellij.profiler.model.diff.DiffCallWithValue
import com.intellij.profiler.ui.callusage.CallTreeComponent
import com.intellij.profiler.ui.callusage.DiffFactor
import com.intellij.profiler.ui.callusage.SignedLong
import com.intellij.profiler.ui.callusage.MainCallTreeUIModel
import com.intellij.profiler.ui.diff.CompareSnapshotsActionGroup
import com.intellij.profiler.ui.grouping.FoldingNodesGroup
import com.intellij.profiler.ui.callusage.FlameGraphComponent
import com.intellij.profiler.ui.threadview.PercentageThreadMetric
import com.intellij.profiler.ui.threadview.ThreadList
import com.intellij.profiler.ui.timeline.DefaultNode
import com.intellij.profiler.ui.timeline.TimelineComponent
import com.intellij.profiler.ui.timeline.TimelineModel
import com.intellij.profiler.ui.timeline.TimelinePanel
import java.awt.Component
import java.awt.Container
import java.nio.file.Files
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The profiler's own views, as the example caller (Profiler.OpenCollapsedStacks) opens a dump in the tool window. */
class ProfilerViewsTest {
  /**
   * JUnit 5 creates a new test instance per method by default, so each test gets its own project
   * in a fresh temporary directory.
   */
  private val project = Host.openProject(Files.createTempDirectory("profiler-views"))

  /**
   * Flattens depth first: each child comes before its own descendants, and a component that is not
   * a Container adds only itself.
   */
  private fun Container.all(): List<Component> = components.flatMap { listOf(it) + ((it as? Container)?.all() ?: emptyList()) }

  /** The first view of type [T] in the tab that [shows] data, once the tab's data is built. */
  private inline fun <reified T> MainCallTreeDataComponent.find(crossinline shows: (T) -> Boolean): T {
    var found: T? = null
    // The lookup is redone on the event thread at every poll, because the tab builds its views
    // after it opens; found keeps the match from the poll that succeeded, and the class's simple
    // name goes into the timeout message.
    waitFor(T::class.java.simpleName) { found = all().filterIsInstance<T>().firstOrNull { shows(it) }; found != null }
    // This cannot be null here: waitFor returns only after the condition has set found, and
    // otherwise it throws.
    return found!!
  }

  private fun <T> onEdt(action: () -> T): T {
    var result: Result<T>? = null
    // invokeAndWait blocks until the action has run; runCatching keeps the action's own exception
    // so getOrThrow rethrows it on the calling thread rather than wrapped by invokeAndWait.
    SwingUtilities.invokeAndWait { result = runCatching(action) }
    return result!!.getOrThrow()
  }

  private fun waitFor(what: String, condition: () -> Boolean) {
    // Ten-second deadline for the whole wait, not for each poll.
    val end = System.currentTimeMillis() + 10_000
    while (!onEdt(condition)) {
      // Fails with IllegalStateException "no <what> in time" once the deadline has passed and the
      // condition is still false.
      check(System.currentTimeMillis() < end) { "no $what in time" }
      // Sleeps off the event thread, so the UI can keep building between polls.
      Thread.sleep(20)
    }
  }

  private fun open(text: String): MainCallTreeDataComponent? {
    val file = Files.createTempFile("stacks", ".txt").also { Files.writeString(it, text) }
    val manager = ProfilerToolWindowManager.getInstance(project)
    // Counts the tabs first, so a run that adds no tab is reported as null rather than returning
    // an older tab.
    val before = manager.getAllTabs().size
    onEdt { Host.runAction("Profiler.OpenCollapsedStacks", Host.dataContext(project, LocalFileSystem.getInstance().findFileByNioFile(file))) }
    val tabs = manager.getAllTabs()
    if (tabs.size == before) return null
    // The new dump is taken to be the last tab.
    return (tabs.last().component as ProfilerDumpPanel).topLevelComponent as MainCallTreeDataComponent
  }

  /**
   * Each line is a root-first stack and its sample count: main has 12+5+3 = 20 samples, run 12+5 =
   * 17, parse 12, render 5 and idle 3.
   */
  private val stacks = "main;run;parse 12\nmain;run;render 5\nmain;idle 3\n"

  /**
   * The !! and casts throw for a node without data, so callers filter such nodes out first, as the
   * widths map does.
   */
  private fun CallTreeNode<*>.name() = (data!!.call as BaseCallStackElement).fullName()

  @Test
  fun `flame graph job - the dump tab draws each frame as wide as its share of the samples`() {
    val views = open(stacks)!!
    assertTrue(Host.toolWindow(project, ProfilerToolWindowManager.TOOLWINDOW_ID).isVisible)
    // Waits until parse, the deepest frame, is among the always-visible nodes, which means the
    // graph has been laid out.
    val panel = views.find<FlameGraphComponent> { c -> c.flameGraphPanel.nodes.alwaysVisible.any { it.content.data?.call?.fullName() == "parse" } }.flameGraphPanel
    // Widths are fractions of the root's span: run covers 17 of 20 samples, so 0.85; the 1e-9
    // tolerance absorbs double rounding.
    val widths = onEdt { panel.nodes.alwaysVisible.filter { it.content.data != null }.associate { it.content.name() to it.end - it.start } }
    assertEquals(1.0, widths.getValue("main"), 1e-9)
    assertEquals(17.0 / 20, widths.getValue("run"), 1e-9)
    assertEquals(12.0 / 20, widths.getValue("parse"), 1e-9)
    assertEquals(3.0 / 20, widths.getValue("idle"), 1e-9)
  }

  @Test
  fun `flame graph search job - a narrow hit is picked and zoomed to without errors`() {
    // hit holds 10 of 1000 samples, 1% of the width, so showing it requires a large zoom.
    val views = open("main;big 990\nmain;far;hit 10\n")!!
    val panel = views.find<FlameGraphComponent> { c -> c.flameGraphPanel.nodes.alwaysVisible.any { it.content.data?.call?.fullName() == "hit" } }.flameGraphPanel
    // A copy-on-write list, because the event thread writes to it while the test thread reads it.
    val errors = java.util.concurrent.CopyOnWriteArrayList<Throwable>()
    // The handler is set on the event thread itself, so exceptions thrown while the search paints
    // or zooms are collected here.
    onEdt { Thread.currentThread().setUncaughtExceptionHandler { _, e -> errors += e } }
    try {
      panel.searchToolbar.requestUpdate("hit")
      // The search finishes asynchronously; searchResultNode stays null until it does.
      waitFor("the hit") { panel.searchResultNode != null }
      assertEquals(listOf<Throwable>(), errors)
      assertEquals("hit", onEdt { panel.searchResultNode!!.content.name() })
      assertTrue(panel.zoom > 20)
    }
    finally {
      // Clearing the handler makes the event thread fall back to its default handling for later
      // tests.
      onEdt { Thread.currentThread().setUncaughtExceptionHandler(null) }
    }
  }

  @Test
  fun `flame graph search - the first hit shown is the one counted`() {
    // Three frames match "Db" with 5, 3 and 2 samples, so the search counts 3 hits, and position 0
    // must be the node that is shown, Db.a.
    val views = open("main;Db.a 5\nmain;x;Db.b 3\nmain;y;Db.c 2\n")!!
    val panel = views.find<FlameGraphComponent> { c -> c.flameGraphPanel.nodes.alwaysVisible.any { it.content.data?.call?.fullName() == "Db.a" } }.flameGraphPanel
    panel.searchToolbar.requestUpdate("Db")
    waitFor("the first hit") { panel.searchResultNode != null }
    assertEquals(3, panel.searchToolbar.searchResult!!.total)
    assertEquals(0, panel.searchToolbar.searchResult!!.currentPosition)
    assertEquals("Db.a", onEdt { panel.searchResultNode!!.content.name() })
  }

  @Test
  fun `compare job - two dumps of different file names compare by their one event`() {
    open("main;run;parse 12\nmain;idle 3\n")!!
    // Each dump gets its own temporary file name, so the comparison cannot pair them by name.
    val new = open("main;run;parse 20\n")!!
    val manager = ProfilerToolWindowManager.getInstance(project)
    // The group offers exactly one target, the other open dump; single() fails if there are none
    // or several.
    val compare = CompareSnapshotsActionGroup(project, new).getChildren(null).single()
    onEdt { compare.actionPerformed(com.intellij.openapi.actionSystem.AnActionEvent(Host.dataContext(project, null), compare.templatePresentation.clone(), "test")) }
    // The last tab changes only once the comparison has opened its own tab.
    waitFor("diff tab") { (manager.getAllTabs().last().component as ProfilerDumpPanel).topLevelComponent !== new }
    val diff = (manager.getAllTabs().last().component as ProfilerDumpPanel).topLevelComponent as MainCallTreeDataComponent
    val model = diff.find<CallTreeComponent> { it.treeTable.model.getRoot() != null }.treeTable.model as MainCallTreeUIModel
    assertEquals(listOf("Method", "Baseline", "New", "Difference", "Factor"), (0 until 5).map { model.getColumnName(it) })
    val parse = model.callTree!!.allNodesIterable().first { it.data?.call?.fullName() == "parse" }.data as DiffCallWithValue
    assertEquals(12L to 20L, parse.baselineValue to parse.newValue)
    // the root row sums its children in every column
    assertEquals(listOf(15L, 20L, SignedLong(5), DiffFactor(5.0 / 15)), (1..4).map { model.getValueAt(model.getRoot(), it) })
    val methods = diff.find<CalleesListComponent> { it.shownItems.isNotEmpty() }
    assertEquals(listOf("Method", "Baseline", "Difference"), onEdt { (0 until 3).map { methods.table.columnModel.getColumn(it).headerValue } })
  }

  @Test
  fun `compare job - two single-tree dumps of different events give an empty diff`() {
    // A single-tree dump with no stacks, labelled by its event name.
    fun dump(event: String) = SingleCallTreeProfilerData(
      CallTreeBuildingData(event, BaseCallStackElementRenderer.Default, SamplesCountMetric, LazyCallTreeModelProviderWithProgress { emptyMap() }))
    // cpu and alloc share no event, so the comparison has no trees to pair.
    val diff = ProfilerSnapshotComparator(project).compare(dump("cpu"), dump("alloc"))
    assertTrue(diff.delegate is MultipleCallTreesProfilerData)
    assertEquals(listOf<CallTreeBuildingData>(), diff.trees)
  }

  @Test
  fun `grouping job - a chain of single callees folds, a path into the folded chain ends at its group, and undo folds it again`() {
    // main→a→b→c→d is a chain of single callees that ends where d branches to e and h; below e,
    // the calls e→f→g form a second such chain.
    val views = open("main;a;b;c;d;e;f;g 5\nmain;a;b;c;d;h 2\nmain;x 1\n")!!
    val model = views.find<CallTreeComponent> { it.treeTable.model.getRoot() != null }.treeTable.model as MainCallTreeUIModel
    val c = model.callTree!!.allNodesIterable().first { it.data?.call?.fullName() == "c" }
    val path = onEdt { model.getPathFromRootToNode(c) }
    assertTrue(path.last() is FoldingNodesGroup<*>)
    // The folded group is named after its first call, a, so the path to c stops at the group
    // rather than reaching c.
    assertEquals("a", path.last().name())
    // unfolding the group draws its inner calls in the flame graph
    val flameGraph = views.find<FlameGraphComponent> { c -> c.flameGraphPanel.nodes.alwaysVisible.any { it.content.data?.call?.fullName() == "a" } }.flameGraphPanel
    onEdt { views.groupingController.execute(com.intellij.profiler.ui.grouping.GroupingCommand.Toggle(path.last() as FoldingNodesGroup<*>)) }
    // c is drawn only after its group unfolds.
    waitFor("unfolded chain") { flameGraph.nodes.toList().any { it.content.data?.call?.fullName() == "c" } }
    // the host's Undo folds it again, and its frames leave the flame graph
    val f = model.callTree!!.allNodesIterable().first { it.data?.call?.fullName() == "f" }
    // f lies inside the inner chain under e, so its path ends at that inner group.
    val inner = onEdt { model.getPathFromRootToNode(f) }.last() as FoldingNodesGroup<*>
    onEdt { views.groupingController.execute(com.intellij.profiler.ui.grouping.GroupingCommand.Toggle(inner)) }
    waitFor("unfolded inner chain") { !inner.isFolded }
    // each Undo takes back one step: the inner chain folds first, then the outer one
    onEdt { Host.runAction("\$Undo", Host.dataContext(project, null)) }
    // The first Undo takes back only the latest toggle, the inner one.
    waitFor("folded inner chain") { inner.isFolded }
    onEdt { Host.runAction("\$Undo", Host.dataContext(project, null)) }
    // The second Undo folds the outer chain, and c leaves the flame graph again.
    waitFor("folded chain") { flameGraph.nodes.toList().none { it.content.data?.call?.fullName() == "c" } }
  }

  @Test
  fun `call tree job - the call tree lists the callees of a call by value, with the callee list shown as last chosen`() {
    val state = CommonProfilerUISettings.getInstance().state.callTreeState
    // Set before the tab opens, because the call tree reads it when it is built.
    state.showCalleesList = true
    try {
      val views = open(stacks)!!
      val component = views.find<CallTreeComponent> { it.treeTable.model.getRoot() != null }
      val model = component.treeTable.model
      fun children(node: Any) = (0 until model.getChildCount(node)).map { model.getChild(node, it) as CallTreeNode<*> }
      val main = children(model.getRoot()!!).single()
      assertEquals("main", main.name())
      // Children come in descending order of value: run (17) before idle (3).
      assertEquals(listOf("run" to 17L, "idle" to 3L), children(main).map { it.name() to it.data!!.value })
      assertTrue(onEdt { component.calleesListVisible } && state.showCalleesList)
    }
    finally {
      // Puts the setting back to false for the tests that follow.
      state.showCalleesList = false
    }
  }

  @Test
  fun `method list job - the method list gives each method its total and own samples`() {
    val views = open(stacks)!!
    // Waits for more than three rows; this dump has five methods: main, run, parse, render and
    // idle.
    val list = views.find<CalleesListComponent> { it.shownItems.size > 3 }
    val rows = onEdt { list.shownItems.map { it as CalleesListItem.Regular } }.associate { it.call.fullName() to (it.totalValue to it.ownValue) }
    // main and run never end a stack, so they have no own samples; parse is a leaf, so all 12 of
    // its samples are its own.
    assertEquals(20L to 0L, rows["main"])
    assertEquals(17L to 0L, rows["run"])
    assertEquals(12L to 12L, rows["parse"])
  }

  @Test
  fun `thread list job - a dump with thread frames lists its threads next to all threads merged`() {
    // A bracketed first frame names the thread and its tid; the list holds those two threads plus
    // the merged entry.
    val views = open("[worker tid=7];a;b 3\n[main tid=1];a 2\n")!!
    val list = views.find<ThreadList> { it.list.model.size == 3 }.list
    val threads = onEdt { (0 until list.model.size).map { list.model.getElementAt(it).threadInfo } }
    assertEquals(setOf(AllThreadsMerged, JVMThread("worker", "7"), JVMThread("main", "1")), threads.toSet())
  }

  @Test
  fun `thread list job - with neither name nor metric sort saved as selected, keeping similar threads close still lists the threads`() {
    val options = CommonProfilerUISettings.getInstance().state.threadListOptions
    val sortByName = options.sortByName
    val keepSimilar = options.keepSimilarThreadsClose
    // A copy, because the live map is changed below and must be restored afterwards.
    val sortMetrics = options.sortMetrics.toMap()
    options.sortByName = false
    options.keepSimilarThreadsClose = false
    options.sortMetrics[PercentageThreadMetric.persistentName] = false
    try {
      val views = open("[worker tid=7];a;b 3\n[main tid=1];a 2\n")!!
      val threadList = views.find<ThreadList> { it.list.model.size == 3 }
      // The action turns keeping similar threads close on, with both name and metric sorting
      // switched off.
      val keep = threadList.synchronizer.sortActions.keepSimilarThreadsCloseAction!!
      onEdt { keep.actionPerformed(com.intellij.openapi.actionSystem.AnActionEvent(Host.dataContext(project, null), keep.templatePresentation.clone(), "test")) }
      val threads = onEdt { (0 until threadList.list.model.size).map { threadList.list.model.getElementAt(it).threadInfo } }
      // The merged entry comes first, then main before worker.
      assertEquals(listOf(AllThreadsMerged, JVMThread("main", "1"), JVMThread("worker", "7")), threads)
    }
    finally {
      options.sortByName = sortByName
      options.keepSimilarThreadsClose = keepSimilar
      // Replaces the whole map, so keys added during the test do not remain.
      options.sortMetrics.clear()
      options.sortMetrics.putAll(sortMetrics)
    }
  }

  @Test
  fun `timeline job - a timeline spans the intervals of all its rows`() {
    val rows = DefaultNode("threads", listOf(DefaultNode("worker"), DefaultNode("main")))
    val intervals = mapOf("worker" to listOf(TimelineModel.TimelineInterval(100L, 400L, "gc")), "main" to listOf(TimelineModel.TimelineInterval<String>(50L, 250L, null)))
    val model = object : TimelineModel<DefaultNode<String>, String> {
      override val root = rows
      override fun getChildCount(parent: DefaultNode<String>) = parent.children.size
      override fun getChild(parent: DefaultNode<String>, index: Int) = parent.children[index]
      // A row with no entry in the map has no intervals.
      override fun getIntervals(node: DefaultNode<String>) = intervals[node.data].orEmpty()
    }
    // The panel is built on the event thread.
    val panel = onEdt { TimelinePanel(model, null, project) }
    // The range runs from the earliest start (main, 50) to the latest end (worker, 400).
    assertEquals(TimelineComponent.Range(50L, 400L), panel.range)
  }
}
