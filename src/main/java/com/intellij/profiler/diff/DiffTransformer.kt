/*
 * Builds a diff tree by walking the second call tree and pairing each node with baseline nodes of
 * the same call from the first tree. transform pushes the matched baseline onto baselineStack,
 * beforeChildrenProcessed pops it and loads its children into baselineChildren, the children's
 * transforms consume what they match, and afterChildrenProcessed emits the rest as Removed. Each
 * node's beforeChildrenProcessed must run while its own baseline is on top of the stack. A node
 * with no match is converted whole as Added and marked so that its children and hooks are skipped.
 */
package com.intellij.profiler.diff

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.model.CallWithValue
import com.intellij.profiler.model.Transformation
import com.intellij.profiler.model.TreeTransformer
import com.intellij.profiler.model.diff.DiffCallTreeNode
import com.intellij.profiler.model.diff.DiffKind
import java.util.IdentityHashMap

class DiffTransformer(
  firstTree: CallTreeNode<BaseCallStackElement>,
  private val strategy: RegularProfilerSnapshotsComparisonStrategy,
  private val progressIndicator: ProgressIndicator,
  private val secondTree: CallTreeNode<BaseCallStackElement>,
  private val dummyObject: Any
) : TreeTransformer<CallWithValue<out BaseCallStackElement>, CallTreeNode<out BaseCallStackElement>, CallWithValue<out BaseCallStackElement>, DiffCallTreeNode<BaseCallStackElement>> {
  private val firstTree: CallTreeNode<BaseCallStackElement> = firstTree
  private val baselineStack = mutableListOf(firstTree)
  private val baselineChildren = LinkedHashSet<CallTreeNode<BaseCallStackElement>>()
  /**
   * Identity-keyed marks for nodes already converted as whole Added subtrees; the stored value is
   * only a placeholder.
   */
  private val alreadyTransformedSubtrees = IdentityHashMap<CallTreeNode<out BaseCallStackElement>, Any>()

  override fun preConditionChecker(node: CallTreeNode<out BaseCallStackElement>) = true

  override fun children(node: CallTreeNode<out BaseCallStackElement>): List<CallTreeNode<BaseCallStackElement>> {
    // With no children returned, the walk does not descend again into a subtree that
    // transformSingleTree has already built.
    if (alreadyTransformedSubtrees.containsKey(node)) {
      return emptyList()
    }
    return strategy.merge(node.children)
  }

  override fun transform(node: CallTreeNode<out BaseCallStackElement>): Transformation<DiffCallTreeNode<BaseCallStackElement>> {
    progressIndicator.checkCanceled()
    // The root pairs directly with firstTree, which seeded baselineStack, so
    // beforeChildrenProcessed pops firstTree for it.
    return Transformation.Single(if (node === secondTree) {
      DiffCallTreeNode(DiffKind.Changed(firstTree, secondTree))
    }
    else {
      // Every pending baseline child with the same call matches, and mergeSame folds several
      // matches into one baseline.
      val unmatchedNodes = baselineChildren.filter { strategy.sameNotNullCall(node, it) }
      if (unmatchedNodes.isEmpty()) {
        alreadyTransformedSubtrees[node] = dummyObject
        strategy.transformSingleTree(node) { DiffCallTreeNode(DiffKind.Added(it)) }
      }
      else {
        val baseline = strategy.mergeSame(unmatchedNodes)
        val combinedNode = strategy.callStackElementsCombiner.combineSame(node.data!!.call, baseline.data!!.call)

        // Matched nodes leave the set so they are not reported as Removed, and the merged baseline
        // stays on the stack until this node's children are handled.
        baselineChildren.removeAll(unmatchedNodes.toSet())
        baselineStack.add(baseline)
        DiffCallTreeNode(DiffKind.Changed(baseline, node, combinedNode))
      }
    })
  }

  override fun postProcess(alreadyMappedParent: DiffCallTreeNode<BaseCallStackElement>, node: DiffCallTreeNode<BaseCallStackElement>) {
    alreadyMappedParent.addChild(node)
  }

  override fun beforeChildrenProcessed(oldNode: CallTreeNode<out BaseCallStackElement>, newNode: DiffCallTreeNode<BaseCallStackElement>) {
    if (alreadyTransformedSubtrees.containsKey(oldNode)) {
      return
    }

    baselineChildren.addAll(baselineStack.removeLast().children)
  }

  override fun afterChildrenProcessed(oldNode: CallTreeNode<out BaseCallStackElement>, newNode: DiffCallTreeNode<BaseCallStackElement>) {
    // remove both tests the mark and clears it, so an Added subtree produces no Removed entries.
    if (alreadyTransformedSubtrees.remove(oldNode) != null) {
      return
    }

    // all unmatched baseline children are added as removed
    for (unmatchedBaselineChild in baselineChildren) {
      val diffNode = strategy.transformSingleTree(unmatchedBaselineChild) { DiffCallTreeNode(DiffKind.Removed(it)) }
      postProcess(newNode, diffNode)
    }
    baselineChildren.clear()
  }
}
