/*
 * Presents a filtered, re-valued view of a call tree without changing the tree underneath:
 * subtrees can be hidden, one child can be made the only visible path, and node values can be
 * replaced. Each transformation is held in three maps keyed by base nodes, with folding groups
 * reduced to their group start, and every node made through wrap shares these maps and the same
 * root. The companion functions work out new map entries from a root and a target node or call,
 * then doCreateTransformationNode merges them with any earlier transformation. When the root is
 * already a proxy, its factory becomes the delegate, so the children of that earlier layer are
 * filtered again here.
 */
package com.intellij.profiler.model

import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.ui.grouping.FoldingNodesGroup

class CommonTransformationsProxyCallTreeNode<Call : BaseCallStackElement> private constructor(
  private val delegateFactory: ProxyCallTreeNodeFactory<Call, ProxyCallTreeNode<Call>>?,
  override val baseNode: CallTreeNode<Call>,
  private val rootBaseNode: CallTreeNode<Call>,
  private val excludedSubTrees: Map<CallTreeNode<Call>, Set<CallTreeNode<Call>>> = emptyMap(),
  private val focusedSubTrees: Map<CallTreeNode<Call>, CallTreeNode<Call>> = emptyMap(),
  private val updatedValues: Map<CallTreeNode<Call>, ValueType> = emptyMap()
) : ProxyCallTreeNode<Call>, ProxyCallTreeNodeFactory<Call, ProxyCallTreeNode<Call>>, CallWithValue<Call> {

  /**
   * Depth is measured from the root, so a base node at depth 5 under a root at depth 3 reports
   * depth 2.
   */
  private val rootBaseNodeDepth = rootBaseNode.depth

  init {
    // Earlier proxy layers are reached through delegateFactory, so the base node must be a plain
    // tree node.
    require(baseNode !is ProxyCallTreeNode<*>) { "baseNode ($baseNode) should not be an instance of ProxyCallTreeNode" }
  }

  override val data: CallWithValue<Call>?
    get() = when {
      // The root itself carries no call data; a node above the root means the maps and root are
      // out of step.
      baseNode.depth > rootBaseNodeDepth -> this
      baseNode.depth == rootBaseNodeDepth -> null
      else -> error("${baseNode.depth} < $rootBaseNodeDepth for ($baseNode) and ($this)")
    }

  override val call: Call
    get() = baseNode.data!!.call
  override val value: Long
    get() = wrappedValue.value
  /**
   * A value stored in updatedValues replaces the base node's own value; otherwise the value comes
   * from the base node's data.
   */
  val wrappedValue: ValueType
    get() = updatedValues.getOrDefault(baseNode, ValueType.ofCall(baseNode.data!!))
  override val depth: Int
    get() = baseNode.depth - rootBaseNodeDepth

  /**
   * With a delegate, the children come from the delegate's view of the same base node, so earlier
   * transformations apply before this one.
   */
  override val children: List<CommonTransformationsProxyCallTreeNode<Call>>
    get() = when (delegateFactory) {
      null -> baseNodeChildren(baseNode)
      else -> proxyNodeChildren(delegateFactory.wrap(baseNode))
    }

  override val parent: CommonTransformationsProxyCallTreeNode<Call>?
    get() = when {
      baseNode.depth > rootBaseNodeDepth -> baseNode.parent?.let { wrap(it) }
      baseNode.depth == rootBaseNodeDepth -> null
      else -> error("${baseNode.depth} < $rootBaseNodeDepth for ($baseNode) and ($this)")
    }

  private fun baseNodeChildren(node: CallTreeNode<Call>): List<CommonTransformationsProxyCallTreeNode<Call>> {
    // A focused child hides all its siblings, and any exclusions recorded for this node are not
    // consulted.
    val focusedChild = focusedSubTrees[node]
    if (focusedChild != null) {
      return listOf(wrap(focusedChild))
    }

    val excludedSubTree = excludedSubTrees[node]
    val filteredChildren = when {
      excludedSubTree != null -> node.children.filterNot { excludedSubTree.contains(it) }
      else -> node.children
    }
    val children = filteredChildren.map { wrap(it) }.toMutableList()

    // The children are already wrapped, so sorting by descending value uses the updated values.
    if (children.size > 1) {
      children.sortWith(BaseNodeChildrenByDescendingValue())
    }

    return children
  }

  private fun proxyNodeChildren(proxyNode: ProxyCallTreeNode<Call>): List<CommonTransformationsProxyCallTreeNode<Call>> {
    val focusedChild = focusedSubTrees[proxyNode.baseNode]
    if (focusedChild != null) {
      return listOf(wrap(focusedChild))
    }

    val excludedSubTree = excludedSubTrees[proxyNode.baseNode]
    // The maps hold base nodes, so the delegate's children are compared by their baseNode.
    val children = proxyNode.children
    val filteredChildren = when {
      excludedSubTree != null -> children.filterNot { excludedSubTree.contains(it.baseNode) }
      else -> children
    }
    // Each remaining child is wrapped again by its base node, so it carries this node's maps and
    // delegate instead of the delegate's own.
    val wrappedChildren = filteredChildren
      .map { wrap(it.baseNode) }
      .toMutableList()

    if (wrappedChildren.size > 1) {
      wrappedChildren.sortWith(ProxyNodeChildrenByDescendingValue())
    }

    return wrappedChildren
  }

  override val factory: CommonTransformationsProxyCallTreeNode<Call>
    get() = this

  /**
   * The group start is used so that lookups in the maps, which are keyed by group starts, find
   * folded nodes.
   */
  override fun wrap(baseNode: CallTreeNode<Call>): CommonTransformationsProxyCallTreeNode<Call> {
    return CommonTransformationsProxyCallTreeNode(
      delegateFactory,
      baseNode.groupStartOrSelf,
      rootBaseNode,
      excludedSubTrees,
      focusedSubTrees,
      updatedValues
    )
  }

  /**
   * The list runs from the innermost delegate out to this node; the companion compares its length
   * to check that root and node come from equally deep proxy stacks.
   */
  override fun inheritedFactoriesList(): List<ProxyCallTreeNodeFactory<Call, ProxyCallTreeNode<Call>>> {
    return (delegateFactory?.inheritedFactoriesList() ?: emptyList()) + this
  }

  companion object {
    fun <Call : BaseCallStackElement> subTree(
      root: CallTreeNode<Call>,
      node: CallTreeNode<Call>
    ): CommonTransformationsProxyCallTreeNode<Call> {
      // Transformations start only from a top-level root, and node must come from a stack of the
      // same depth.
      require(root.parent == null)
      require(root.inheritedFactoriesListOrEmpty().size == node.inheritedFactoriesListOrEmpty().size)
      if (root.baseNodeOrSelf === node.baseNodeOrSelf) {
        return doCreateTransformationNode(root, emptyMap(), emptyMap(), emptyMap())
      }

      // The last ancestor returned by parentsIterable is the top of the tree.
      val expectedRootBaseNode = node.parentsIterable().last()?.baseNodeOrSelf
      require(expectedRootBaseNode === root.baseNodeOrSelf) {
        "`$node` should be a part of a `$root` tree"
      }

      // The view is rooted at the node's parent with node as its only focused child, so that
      // parent becomes the root, which carries no data.
      val actualRoot = node.parent!!
      return doCreateTransformationNode(
        actualRoot, emptyMap(), mapOf(actualRoot.baseNodeOrSelf to node.baseNodeOrSelf), emptyMap()
      )
    }

    fun <Call : BaseCallStackElement> excludeSubTree(
      root: CallTreeNode<Call>,
      node: CallTreeNode<Call>
    ): CommonTransformationsProxyCallTreeNode<Call> {
      require(root.parent == null)
      require(root.inheritedFactoriesListOrEmpty().size == node.inheritedFactoriesListOrEmpty().size)

      val (excludedSubTrees, updateValues) = doExcludeSubTrees(root, listOf(node))
      return doCreateTransformationNode(root, excludedSubTrees, emptyMap(), updateValues)
    }

    fun <Call : BaseCallStackElement> excludeCall(
      root: CallTreeNode<Call>,
      call: Call
    ): CommonTransformationsProxyCallTreeNode<Call> {
      require(root.parent == null)

      // If the call never occurs, the list is empty and no exclusions or value changes are added.
      val toBeExcluded = root.nodesIterableWithCondition { it.data?.call != call }
                           .filter { it.data?.call == call }
                           .toList()
      val (excludedSubTrees, updateValues) = doExcludeSubTrees(root, toBeExcluded)

      return doCreateTransformationNode(root, excludedSubTrees, emptyMap(), updateValues)
    }

    fun <Call : BaseCallStackElement> focusOnCall(
      root: CallTreeNode<Call>,
      call: Call
    ): CommonTransformationsProxyCallTreeNode<Call> {
      require(root.parent == null)

      val focusedRoots = root.nodesIterableWithCondition { it.data?.call != call }
                           .filter { it.data?.call == call }
                           .toList()
      // Unlike excludeCall, focusing on a call that does not occur is rejected.
      if (focusedRoots.isEmpty()) {
        throw IllegalArgumentException("There is no '$call' call in the '$root' tree")
      }

      val focusedSubTrees = mutableMapOf<CallTreeNode<Call>, HashSet<CallTreeNode<Call>>>()
      val updatedValues = mutableMapOf<CallTreeNode<Call>, ValueType>()
      // Each match and all of its ancestors are marked as the focused child of their parents, and
      // the match's value is added to every ancestor. For example, matches with values 3 and 4
      // below the same node A give A a value of 7.
      for (node in focusedRoots) {
        focusOnCallAddFocusedOnNode(focusedSubTrees, node)

        val parents = node.parentsIterable().toList()
        require(parents.last().baseNodeOrSelf === root.baseNodeOrSelf)
        val nodeValue = ValueType.ofCall(node.data!!)
        parents.forEach {
          val baseParentNode = it.baseNodeOrSelf.groupStartOrSelf
          val rootAccumulator = updatedValues.getOrDefault(baseParentNode, nodeValue.default)
          updatedValues[baseParentNode] = rootAccumulator + nodeValue
          focusOnCallAddFocusedOnNode(focusedSubTrees, it)
        }
      }

      val focusedSubTree = mutableMapOf<CallTreeNode<Call>, CallTreeNode<Call>>()
      val excludedSubTrees = mutableMapOf<CallTreeNode<Call>, MutableSet<CallTreeNode<Call>>>()

      val proxyFactory = (root as? ProxyCallTreeNode)?.factory

      // A parent with one focused child gets a focus entry; a parent with several gets the other
      // children as exclusions.
      for ((parent, focusedChildren) in focusedSubTrees) {
        if (focusedChildren.size == 1) {
          focusedSubTree[parent] = focusedChildren.single()
        }
        else {
          // If the root is a proxy, the full child list comes from its factory, so the exclusions
          // match the children that the earlier layer shows.
          val allChildren = proxyFactory?.wrap(parent)?.children?.map { it.baseNode } ?: parent.children
          val excludedChildren = allChildren.filter { it !in focusedChildren }.toHashSet()

          excludedSubTrees[parent] = excludedChildren
        }
      }

      return doCreateTransformationNode(root, excludedSubTrees, focusedSubTree, updatedValues)
    }

    private fun <Call : BaseCallStackElement> doExcludeSubTrees(
      root: CallTreeNode<Call>,
      toBeExcluded: List<CallTreeNode<Call>>): ExcludeSubTreeTransformation<Call> {
      // Each node is recorded as excluded under its direct parent, and its value is subtracted
      // from every ancestor except the root.
      val excludedSubTrees = mutableMapOf<CallTreeNode<Call>, HashSet<CallTreeNode<Call>>>()
      val updatedValues = mutableMapOf<CallTreeNode<Call>, ValueType>()
      val realRootBaseNode = root.baseNodeOrSelf

      for (node in toBeExcluded) {
        val nodeBaseNode = node.baseNodeOrSelf
        require(realRootBaseNode !== nodeBaseNode) { "Can't exclude root from itself" }

        // parentsIterable starts at the direct parent, so first() is the node's parent and last()
        // is the top.
        val parents = node.parentsIterable().toList()
        val expectedRootBaseNode = parents.last().baseNodeOrSelf
        require(expectedRootBaseNode === realRootBaseNode) { "`$node` should be a part of a `$root` tree" }

        excludedSubTrees
          .getOrPut(parents.first().baseNodeOrSelf.groupStartOrSelf) { hashSetOf() }
          .add(nodeBaseNode)

        val excludedValue = ValueType.ofCall(node.data!!)
        parents.forEach {
          val baseParentNode = it.baseNodeOrSelf
          // The root keeps its value; only its descendants are reduced.
          if (baseParentNode !== expectedRootBaseNode) {
            // Starting from an earlier updated value lets several exclusions below the same
            // ancestor add up. For example, removing 2 and then 1 from a node worth 5 leaves 2.
            val newValue = updatedValues
              .getOrElse(baseParentNode.groupStartOrSelf) { ValueType.ofCall(it.data!!) }
              .minus(excludedValue)
            updatedValues[baseParentNode.groupStartOrSelf] = newValue

            // An ancestor whose value drops to zero is hidden from its own parent too.
            if (newValue.isZero) {
              baseParentNode.parent?.let {
                excludedSubTrees
                  .getOrPut(it.baseNodeOrSelf.groupStartOrSelf) { hashSetOf() }
                  .add(baseParentNode)
              }
            }
          }
        }
      }
      return ExcludeSubTreeTransformation(excludedSubTrees, updatedValues)
    }

    /**
     * Builds the result node from the new map entries, merging them with the maps of an earlier
     * transformation of the same class when the node is one.
     */
    private fun <Call : BaseCallStackElement> doCreateTransformationNode(
      node: CallTreeNode<Call>,
      addedExcludedSubTrees: Map<CallTreeNode<Call>, Set<CallTreeNode<Call>>>,
      addedFocusedSubTrees: Map<CallTreeNode<Call>, CallTreeNode<Call>>,
      addedUpdatedValues: Map<CallTreeNode<Call>, ValueType>): CommonTransformationsProxyCallTreeNode<Call> {
      // For a node of this class, factory returns the node itself, so the earlier transformation
      // also becomes the new delegate.
      val delegateFactory = (node as? ProxyCallTreeNode)?.factory
      if (node is CommonTransformationsProxyCallTreeNode) {
        @Suppress("UNCHECKED_CAST")
        val prevTrans = node as CommonTransformationsProxyCallTreeNode<Call>

        val newExcludedSubTrees = prevTrans.excludedSubTrees
          .mapValues { it.value.toHashSet() }.toMutableMap()
        // Excluded sets are joined, so earlier exclusions stay in force.
        addedExcludedSubTrees.forEach { (node, excludedChildren) ->
          newExcludedSubTrees.getOrPut(node) { hashSetOf() }.addAll(excludedChildren)
        }

        val newFocusedSubTrees = prevTrans.focusedSubTrees.toMutableMap()
        addedFocusedSubTrees.forEach { (focusedChild, focusedNode) ->
          val existingChild = newFocusedSubTrees[focusedChild]
          // A parent may gain a focus entry only if it has none yet or already focuses on the same
          // node.
          require(existingChild == null || existingChild === focusedNode) {
            "Can't have more than one focused child"
          }
          if (existingChild == null) {
            newFocusedSubTrees[focusedChild] = focusedNode
          }
        }

        val newUpdatedValues = prevTrans.updatedValues.toMutableMap()
        // Where both transformations set a value for the same node, the newer one wins.
        newUpdatedValues.putAll(addedUpdatedValues)

        return CommonTransformationsProxyCallTreeNode(
          delegateFactory,
          prevTrans.baseNode.groupStartOrSelf,
          prevTrans.baseNode,
          newExcludedSubTrees,
          newFocusedSubTrees,
          newUpdatedValues
        )
      }
      // A plain node or a proxy of another kind starts with only the added entries.
      return CommonTransformationsProxyCallTreeNode(
        delegateFactory,
        node.baseNodeOrSelf,
        node.baseNodeOrSelf.groupStartOrSelf,
        addedExcludedSubTrees,
        addedFocusedSubTrees,
        addedUpdatedValues
      )
    }

    private fun <T> CallTreeNode<T>.inheritedFactoriesListOrEmpty(): List<ProxyCallTreeNodeFactory<T, ProxyCallTreeNode<T>>> {
      if (this is ProxyCallTreeNode) {
        return factory.inheritedFactoriesList()
      }

      return emptyList()
    }

    private val <T> CallTreeNode<T>.baseNodeOrSelf: CallTreeNode<T>
      get() {
        return if (this is ProxyCallTreeNode) baseNode else this
      }

    private val <Call : BaseCallStackElement> CallTreeNode<Call>.groupStartOrSelf: CallTreeNode<Call>
      get() {
        return if (this is FoldingNodesGroup) groupStart else this
      }

    private fun <Call : BaseCallStackElement> focusOnCallAddFocusedOnNode(
      focusedSubTrees: MutableMap<CallTreeNode<Call>, HashSet<CallTreeNode<Call>>>,
      node: CallTreeNode<Call>) {
      // A node with no parent, such as the top root, adds nothing.
      val parent = (node.parent ?: return).baseNodeOrSelf.groupStartOrSelf
      focusedSubTrees.getOrPut(parent) { hashSetOf() }.add(node.baseNodeOrSelf)
    }

    /**
     * Holds the exclusions and adjusted values produced by doExcludeSubTrees.
     */
    private data class ExcludeSubTreeTransformation<T>(
      val excludedSubTrees: Map<CallTreeNode<T>, HashSet<CallTreeNode<T>>>,
      val updateValues: Map<CallTreeNode<T>, ValueType>
    )
  }
}
