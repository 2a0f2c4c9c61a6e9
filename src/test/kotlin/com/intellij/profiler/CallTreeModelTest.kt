/*
 * Builds call trees from semicolon-separated stacks under the thread-less key, wraps them in the
 * rich call-tree model and checks values in it. The checks cover totals under recursion, merged
 * and back-trace trees, focus, exclusion and subtree views, the builder's thread rule and element
 * rewriting, and snapshot diffs. dump prints each node as "name=value", indented two spaces per
 * level, so whole trees can be compared as lists.
 */
package com.intellij.profiler

import com.intellij.launcher.Host
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.diff.ProfilerCallStackElementsCombiner
import com.intellij.profiler.diff.RegularProfilerSnapshotsComparisonStrategy
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.model.CalleesListItem
import com.intellij.profiler.model.JVMThread
import com.intellij.profiler.model.MergedCallTree
import com.intellij.profiler.model.NativeCall
import com.intellij.profiler.model.NoThreadInfoInProfilerData
import com.intellij.profiler.model.Transformation
import com.intellij.profiler.model.allNodesIterable
import com.intellij.profiler.model.createRichCallTreeModel
import com.intellij.profiler.model.diff.DiffCallWithValue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Test

/** The call-tree model the views rest on: builders, recursion, focus and exclusion, and snapshot diffs. */
class CallTreeModelTest {
  init {
    Host.openProject(java.nio.file.Files.createTempDirectory("profiler-model"))
  }

  /**
   * The tests find calls again by building an equal call from the same name.
   */
  private fun call(name: String) = NativeCall("", name)

  /**
   * Each stack is split on ';' with the outermost call first, so "main;run" puts run under main.
   * Each stack is added with its value.
   */
  private fun tree(vararg stacks: Pair<String, Long>): CallTreeNode<BaseCallStackElement> {
    val builder = DummyCallTreeBuilder<BaseCallStackElement>()
    stacks.forEach { (stack, value) -> builder.addStack(NoThreadInfoInProfilerData, stack.split(';').map(::call), value) }
    return builder.buildCallTree().getValue(NoThreadInfoInProfilerData)
  }

  /**
   * Nodes without data are skipped, and a node at depth 1 gets no indent.
   */
  private fun CallTreeNode<*>.dump(): List<String> =
    allNodesIterable().filter { it.data != null }.map { "  ".repeat(it.depth - 1) + "${(it.data!!.call as BaseCallStackElement).fullName()}=${it.data!!.value}" }.toList()

  @Test
  fun `recursive calls count once in totals, and their merged tree folds the recursion`() {
    // The stacks are a→b→a→c with 4 and a→b with 1. a totals 5, not 9, because the recursive a is
    // counted once; a's own value is 0, b's own value is 1, and c owns all of its 4.
    val model = createRichCallTreeModel(tree("a;b;a;c" to 4L, "a;b" to 1L))
    val items = model.allCalleesList().items.associate { it.call.fullName() to (it as CalleesListItem.Regular).let { i -> i.totalValue to i.ownValue } }
    assertEquals(mapOf("a" to (5L to 0L), "b" to (5L to 1L), "c" to (4L to 4L)), items)

    val inner = model.callTree.allNodesIterable().first { it.depth == 3 }
    assertEquals(1, model.recursionCount(model.callTree.children.single()))
    // Merging on a gives the recursive form, with one level of recursion.
    val merged = model.mergedCallTree(call("a")) as MergedCallTree.Recursive
    assertEquals(1, merged.recursionCount)
    // folded: the inner a's subtree is cut out of the outer one and merged with it: a = 1 + 4
    assertEquals(5L, merged.folded.data!!.value)
    // In the folded tree, the inner a's child c (4) sits under a beside b, which keeps its own
    // value of 1.
    assertEquals(listOf("c=4", "b=1"), merged.folded.children.map { "${it.data!!.call.fullName()}=${it.data!!.value}" })
    // back traces of c: its callers from c downwards to the root
    val backTraces = (model.mergedBackTraceTree(call("c")) as com.intellij.profiler.model.BackTracesCallTree.NotRecursive).root
    // The single path above c, read from c toward the root, is c, a, b, a.
    assertEquals(listOf("c", "a", "b", "a"), backTraces.allNodesIterable().map { it.data!!.call.fullName() }.toList())
    assertEquals("a", inner.data!!.call.fullName())
    // a transformed model's proxy nodes fold their recursion as well (the sub-tree tab of the recursion icon)
    val focused = model.focusOnCall(call("c"))!!
    // The merge on a focused model must finish within ten seconds.
    val foldedFocus = assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), org.junit.jupiter.api.function.ThrowingSupplier { focused.mergedCallTree(call("a")) })
    // Focusing on c keeps only the stack worth 4, so folding a there gives 4.
    assertEquals(4L, (foldedFocus as MergedCallTree.Recursive<*>).folded.data!!.value)
  }

  @Test
  fun `focus keeps only the paths through a call, exclusion takes its value off every caller`() {
    // main totals 10 here: 6 through parse, 3 through render and 1 through gc.
    val model = createRichCallTreeModel(tree("main;run;parse" to 6L, "main;run;render" to 3L, "main;gc" to 1L))
    assertEquals(listOf("main=6", "  run=6", "    parse=6"), model.focusOnCall(call("parse"))!!.callTree.dump())
    // Focusing on a call that does not occur gives null.
    assertNull(model.focusOnCall(call("missing")))

    val excluded = model.excludeCall(call("run"))
    // Excluding run takes its 9 off main: 10 minus 9 leaves 1, and only gc remains under main.
    assertEquals(listOf("main=1", "  gc=1"), excluded.callTree.dump())
    // transformations stack: excluding gc from the focused view of main leaves run's subtree
    assertEquals(listOf("main=9", "  run=9", "    parse=6", "    render=3"),
                 model.focusOnCall(call("main"))!!.excludeCall(call("gc")).callTree.dump())
    // A subtree along the path main→run is rooted at run, with run's value of 9.
    assertEquals(listOf("run=9", "  parse=6", "  render=3"), model.subTree(listOf(call("main"), call("run")))!!.callTree.dump())
    // Passing the model's own root to excludeSubTree throws IllegalArgumentException.
    assertThrows(IllegalArgumentException::class.java) { model.excludeSubTree(model.callTree) }
  }

  @Test
  fun `builders keep data without threads apart and re-merge calls that a transformation makes equal`() {
    val builder = DummyCallTreeBuilder<BaseCallStackElement>().addStack(JVMThread("t"), listOf(call("a")), 1)
    // Once the builder holds stacks for a thread, adding a thread-less stack throws
    // IllegalArgumentException.
    assertThrows(IllegalArgumentException::class.java) { builder.addStack(NoThreadInfoInProfilerData, listOf(call("a")), 1) }

    val renamed = DummyCallTreeBuilder<BaseCallStackElement>()
      .addStack(NoThreadInfoInProfilerData, listOf(call("x1"), call("y")), 2)
      .addStack(NoThreadInfoInProfilerData, listOf(call("x2"), call("y")), 3)
    // x1 and x2 are both rewritten to the pair x, inlined, so the two stacks become equal and
    // merge: 2 + 3 = 5.
    renamed.transformTreeElements {
      if (it.fullName().startsWith("x")) Transformation.ListOf(listOf(call("x"), call("inlined"))) else Transformation.Single(it)
    }
    assertEquals(listOf("x=5", "  inlined=5", "    y=5"), renamed.buildCallTree().getValue(NoThreadInfoInProfilerData).dump())
    // After rewriting, the builder's stack list holds the one merged stack.
    assertEquals(listOf(listOf("x", "inlined", "y") to 5L), renamed.getAllStacks().map { s -> s.calls.map { it.fullName() } to s.value })
  }

  @Test
  fun `a diff pairs equal calls, and keeps calls found on one side only as added or removed`() {
    // main is worth 6 in the baseline (4 + 2) and 8 in the new snapshot (7 + 1).
    val baseline = tree("main;run" to 4L, "main;old" to 2L)
    val new = tree("main;run" to 7L, "main;fresh" to 1L)
    val diff = RegularProfilerSnapshotsComparisonStrategy(ProfilerCallStackElementsCombiner.Default).getDiff(baseline, new, EmptyProgressIndicator())
    val values = diff.allNodesIterable().mapNotNull { it.data as DiffCallWithValue? }.associate { it.call.fullName() to (it.baselineValue to it.newValue) }
    // A call found on only one side gets 0 on the other side.
    assertEquals(mapOf("main" to (6L to 8L), "run" to (4L to 7L), "fresh" to (0L to 1L), "old" to (2L to 0L)), values)
    val items = createRichCallTreeModel(diff).allCalleesList().items.associate { it.call.fullName() to it.value }
    // On the diff tree, each model item's value is the new value minus the baseline: 8 − 6 = 2, 7
    // − 4 = 3, 1 − 0 = 1 and 0 − 2 = −2.
    assertEquals(mapOf("main" to 2L, "run" to 3L, "fresh" to 1L, "old" to -2L), items)
  }
}
