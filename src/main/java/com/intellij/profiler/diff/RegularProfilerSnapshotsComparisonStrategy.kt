package com.intellij.profiler.diff

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.model.LazyMergedCallTreeNode
import com.intellij.profiler.model.diff.DiffCallTreeNode
import com.intellij.profiler.model.transformTree

/** Decides which frames of two snapshots are the same frame, and what the diff shows for them. */
interface ProfilerCallStackElementsCombiner {
  /**
   * By default frames are the same only when equal, and combineSame then keeps the new snapshot's
   * frame.
   */
  fun isSame(first: BaseCallStackElement, second: BaseCallStackElement): Boolean = first == second

  /** The frame the diff shows for a baseline frame and a new frame that are the same. */
  fun combineSame(newCall: BaseCallStackElement, baselineCall: BaseCallStackElement): BaseCallStackElement = newCall

  object Default : ProfilerCallStackElementsCombiner

  companion object {
    /** The combiner for the snapshots of [panel]'s profiler; frames here combine by equality. */
    fun find(panel: com.intellij.profiler.AbstractProfilerToolWindowPanel): ProfilerCallStackElementsCombiner = Default
  }
}

/** Compares two call trees node by node: children match when their calls are the same. */
class RegularProfilerSnapshotsComparisonStrategy(val callStackElementsCombiner: ProfilerCallStackElementsCombiner) {
  fun getDiff(firstTree: CallTreeNode<BaseCallStackElement>,
              secondTree: CallTreeNode<BaseCallStackElement>,
              progressIndicator: ProgressIndicator): DiffCallTreeNode<BaseCallStackElement> =
    transformTree(DiffTransformer(firstTree, this, progressIndicator, secondTree, Any()), secondTree)

  /**
   * A node without data, such as a root, never matches any node, not even another node without
   * data.
   */
  fun sameNotNullCall(first: CallTreeNode<out BaseCallStackElement>, second: CallTreeNode<out BaseCallStackElement>): Boolean {
    val firstCall = first.data?.call ?: return false
    val secondCall = second.data?.call ?: return false
    return callStackElementsCombiner.isSame(firstCall, secondCall)
  }

  /** Siblings with the same call become one node, so each call has one counterpart in the other tree. */
  fun merge(children: List<CallTreeNode<out BaseCallStackElement>>): List<CallTreeNode<BaseCallStackElement>> {
    val groups = ArrayList<MutableList<CallTreeNode<out BaseCallStackElement>>>()
    for (child in children) {
      // Each child is compared with the first node of every group, so the cost is quadratic in the
      // sibling count. Groups keep the order in which their calls first appear. A child without
      // data always starts its own group.
      val group = groups.find { sameNotNullCall(it.first(), child) }
      if (group != null) group.add(child) else groups.add(mutableListOf(child))
    }
    return groups.map { mergeSame(it) }
  }

  @Suppress("UNCHECKED_CAST")
  fun mergeSame(nodes: List<CallTreeNode<out BaseCallStackElement>>): CallTreeNode<BaseCallStackElement> {
    require(nodes.isNotEmpty())
    // A lone node is returned as it is; the unchecked cast only drops the out projection.
    if (nodes.size == 1) return nodes.single() as CallTreeNode<BaseCallStackElement>
    // The !! holds because merge only groups nodes whose calls match, and a match needs data on
    // both nodes.
    val call = nodes.first().data!!.call
    // frames that are the same but not equal are merged under the first one's call
    val sameCall = nodes.map { node -> if (node.data!!.call == call) node else RenamedNode(node, call) }
    // The merged node has no parent.
    return LazyMergedCallTreeNode(null, sameCall as List<CallTreeNode<BaseCallStackElement>>)
  }

  /** Maps a whole subtree with [factory], for nodes found in one snapshot only. */
  fun transformSingleTree(node: CallTreeNode<out BaseCallStackElement>,
                          factory: (CallTreeNode<BaseCallStackElement>) -> DiffCallTreeNode<BaseCallStackElement>): DiffCallTreeNode<BaseCallStackElement> {
    @Suppress("UNCHECKED_CAST")
    val root = factory(node as CallTreeNode<BaseCallStackElement>)
    // An explicit stack is used, so deep subtrees cannot overflow the thread stack. Children are
    // added in merge order, whatever order the stack pops them in.
    val stack = mutableListOf(node to root)
    while (stack.isNotEmpty()) {
      val (old, new) = stack.removeLast()
      // Same-call siblings collapse here too, as in the diff walk.
      for (child in merge(old.children)) {
        val diffChild = factory(child)
        new.addChild(diffChild)
        stack.add(child to diffChild)
      }
    }
    return root
  }

  /**
   * Shows [node] under [call]. Children, parent and depth stay those of [node], so the new name
   * appears at this level only.
   */
  private class RenamedNode(private val node: CallTreeNode<out BaseCallStackElement>, call: BaseCallStackElement)
    : CallTreeNode<BaseCallStackElement> {
    override val data = node.data?.let { com.intellij.profiler.model.CallWithValueImpl(call, it.value) }
    override val children: List<CallTreeNode<BaseCallStackElement>> get() = node.children
    override val parent: CallTreeNode<BaseCallStackElement>? get() = node.parent
    override val depth: Int get() = node.depth
  }
}
