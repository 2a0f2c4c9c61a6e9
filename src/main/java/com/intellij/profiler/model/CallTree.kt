package com.intellij.profiler.model

import com.intellij.profiler.MainCallTreeNode
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.util.containers.JBIterable

interface TreeNode<out Data> {
  val data: Data?
  val children: List<TreeNode<Data>>
  val depth: Int
}

/** A call and the value (samples, time, bytes) spent in it, its callees included. */
interface CallWithValue<out Call> {
  val call: Call
  val value: Long
}

data class CallWithValueImpl<Call>(override val call: Call, override val value: Long) : CallWithValue<Call>

/** A node of a call tree: roots carry no data. */
interface CallTreeNode<out Call> : TreeNode<CallWithValue<Call>> {
  override val children: List<CallTreeNode<Call>>
  val parent: CallTreeNode<Call>?
}

/** Marks trees that may hold nodes whose value is zero. */
interface ZeroValueNodesAware {
  val mayHaveChildrenWithZeroValue: Boolean
}

/** A node whose children are computed on first access. */
abstract class LazyCallTreeNode<Call> : CallTreeNode<Call> {
  /**
   * Computed on the first read of children and kept. Kotlin's lazy is synchronized by default, so
   * concurrent first reads compute it once.
   */
  private val lazyChildren by lazy { calculateChildren() }

  protected abstract fun calculateChildren(): List<CallTreeNode<Call>>

  override val children: List<CallTreeNode<Call>> get() = lazyChildren
}

/** A view node over a node of another tree. */
interface ProxyCallTreeNode<Call> : CallTreeNode<Call> {
  override val children: List<ProxyCallTreeNode<Call>>
  val baseNode: CallTreeNode<Call>
  val factory: ProxyCallTreeNodeFactory<Call, ProxyCallTreeNode<Call>>
}

interface ProxyCallTreeNodeFactory<Call, out Node : ProxyCallTreeNode<Call>> {
  fun wrap(baseNode: CallTreeNode<Call>): Node

  fun inheritedFactoriesList(): List<ProxyCallTreeNodeFactory<Call, ProxyCallTreeNode<Call>>>
}

/**
 * Walks upward and stops after the root, whose parent is null. The cast assumes every ancestor is
 * a T.
 */
@Suppress("UNCHECKED_CAST")
fun <T : CallTreeNode<*>> T.parentsIterable(includeSelf: Boolean = false): JBIterable<T> =
  JBIterable.generate(if (includeSelf) this else parent as T?) { it.parent as T? }

/**
 * includeSelf makes the chain non-empty, so last() cannot return null.
 */
fun <T : CallTreeNode<*>> T.rootNodeOfThisTree(): T = parentsIterable(includeSelf = true).last()!!

/**
 * Walks [stack] down from this node, creating missing children with [createChild], and adds [value] to every node on the
 * way (this node included). Elements that [filter] rejects are skipped. Returns the node of the last element.
 */
fun <Call, Node : MainCallTreeNode<Call>> Node.addList(
  stack: List<Call>,
  value: Long,
  filter: (Call) -> Boolean,
  createChild: (parent: Node, elem: Call) -> Node,
  addValue: (Node, Long) -> Unit
): Node {
  var node = this
  // This node gets the value too. For example, adding [a, b] with 5 to an empty root gives root 5,
  // a 5, b 5. Adding [a, c] with 3 then gives root 8, a 8, b 5, c 3.
  addValue(node, value)
  for (elem in stack) {
    // A skipped element adds no node; the next kept element attaches to the previous kept node.
    if (!filter(elem)) continue
    @Suppress("UNCHECKED_CAST")
    val parent = node
    // Children are searched linearly by call, and the first match is reused.
    node = parent.children.firstOrNull { it.data?.call == elem } as Node? ?: createChild(parent, elem).also { parent.addChild(it) }
    addValue(node, value)
  }
  // If every element is filtered out, this node itself is returned.
  return node
}

sealed class Transformation<out T> {
  class Single<out T>(val data: T) : Transformation<T>()
  class ListOf<out T>(val list: List<T>) : Transformation<T>() {
    init {
      // A ListOf always holds at least one element.
      require(list.isNotEmpty())
    }
  }
}

internal data class TransformationResult<Data, Node : TreeNode<out Data>>(val returnValue: Node, val plugTo: Node)

/** Maps a tree top-down: each node is transformed, then attached to its mapped parent by [postProcess]. */
interface TreeTransformer<FromData, From : TreeNode<out FromData>, ToData, To : TreeNode<out ToData>> {
  fun preConditionChecker(node: From): Boolean

  fun children(node: From): List<From>

  fun transform(node: From): Transformation<To>

  fun postProcess(alreadyMappedParent: To, node: To)

  fun beforeChildrenProcessed(oldNode: From, newNode: To) {}

  fun afterChildrenProcessed(oldNode: From, newNode: To) {}
}

/**
 * Maps a tree bottom-up: a node is created after its children, so [createNode] gets its mapped children and no mapped
 * parent (null); the node links the children back itself.
 */
abstract class AbstractTreeNodeTransformer<From : TreeNode<*>, To> {
  abstract fun createNode(node: From, transformedParent: To?, transformedChildren: List<To>): To

  fun transform(root: From): To {
    // explicit stack, so deep trees cannot overflow the thread stack; each node's children are read once, since
    // proxy nodes make new child objects on every read
    val results = ArrayList<To>()
    // A null child list marks a node not yet expanded. The node is pushed again with its children
    // read, and it is built when it pops the second time.
    val stack = mutableListOf<Pair<From, List<From>?>>(root to null)
    while (stack.isNotEmpty()) {
      val (top, children) = stack.removeLast()
      if (children == null) {
        @Suppress("UNCHECKED_CAST")
        val read = top.children as List<From>
        stack.add(top to read)
        // Children are pushed reversed so they pop, and leave their results, in their original
        // order.
        for (child in read.asReversed()) stack.add(child to null)
      }
      else {
        // Each child subtree leaves exactly one result, so the last children.size results belong
        // to this node. For a root with children a and b, results is [a', b'] when the root pops
        // again.
        val mapped = results.subList(results.size - children.size, results.size)
        val node = createNode(top, null, mapped.toList())
        // Clearing the sublist view removes those results; toList copied them first.
        mapped.clear()
        results.add(node)
      }
    }
    // Only the root's result remains.
    return results.single()
  }
}

fun <From : TreeNode<*>, To> transformTree(transformer: AbstractTreeNodeTransformer<From, To>, node: From): To =
  transformer.transform(node)

/** The nodes of each call, and for each node how many nodes of the same call lie below it on one path. */
class InnerMapStructures<Call>(
  val horizontalMap: Map<Call, List<CallTreeNode<out Call>>>,
  val recursionCountMap: it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap<CallTreeNode<out Call>>
)

/** All nodes of a call merged into one tree; for a recursive call also the tree with the recursion folded. */
sealed class MergedCallTree<out Call> {
  object Empty : MergedCallTree<Nothing>()
  class NotRecursive<Call : BaseCallStackElement>(val root: CallTreeNode<Call>) : MergedCallTree<Call>(), CallTree<Call> {
    override val callTree: CallTreeNode<Call> get() = root
  }
  class Recursive<Call : BaseCallStackElement>(val unfolded: CallTreeNode<Call>, val folded: CallTreeNode<Call>, val recursionCount: Int)
    : MergedCallTree<Call>(), CallTree<Call> {
    override val callTree: CallTreeNode<Call> get() = unfolded
  }
}

/** The callers of a call merged into one tree, the call at its root. */
sealed class BackTracesCallTree<out Call> {
  object Empty : BackTracesCallTree<Nothing>()
  class NotRecursive<Call : BaseCallStackElement>(val root: CallTreeNode<Call>) : BackTracesCallTree<Call>(), CallTree<Call> {
    override val callTree: CallTreeNode<Call> get() = root
  }
  /** [fromRoots] follows the outermost calls, [fromHeads] splits recursive totals over every occurrence. */
  class Recursive<Call : BaseCallStackElement>(val fromRoots: CallTreeNode<Call>, val fromHeads: CallTreeNode<Call>)
    : BackTracesCallTree<Call>(), CallTree<Call> {
    override val callTree: CallTreeNode<Call> get() = fromRoots
  }
}

class FoldedRecursionModel<Call : BaseCallStackElement>(val recursionCount: Int, val model: RichCallTreeModel<Call>)

/** One method of a method list: its total value (callees included) and its own value. */
sealed class CalleesListItem<out Call> {
  abstract val call: Call
  abstract val value: Long

  class Regular<Call>(override val call: Call, val totalValue: Long, val ownValue: Long) : CalleesListItem<Call>() {
    override val value: Long get() = totalValue
  }

  class Diff<Call>(override val call: Call, val baselineValue: Long, val newValue: Long) : CalleesListItem<Call>() {
    /**
     * Positive when the new snapshot spent more. For example, baseline 120 and new 90 give -30.
     */
    override val value: Long get() = newValue - baselineValue
  }
}

sealed class CalleesListModel<out Call, out Item : CalleesListItem<Call>>(val items: List<Item>) {
  class Regular<Call>(items: List<CalleesListItem.Regular<Call>>) : CalleesListModel<Call, CalleesListItem.Regular<Call>>(items)
  class Diff<Call>(items: List<CalleesListItem.Diff<Call>>) : CalleesListModel<Call, CalleesListItem.Diff<Call>>(items)

  companion object {
    /**
     * The unchecked cast lets one empty Regular model stand for every item type, since it holds no
     * item.
     */
    fun <Call, Item : CalleesListItem<Call>> empty(): CalleesListModel<Call, Item> {
      @Suppress("UNCHECKED_CAST")
      return Regular<Call>(emptyList()) as CalleesListModel<Call, Item>
    }
  }
}

/** Orders lazily built children by value, descending. */
internal class BackTraceChildrenByDescendingValue<T : CallTreeNode<*>> : Comparator<T> {
  /**
   * Arguments are swapped so larger values sort first; compareValues ranks null lowest, so nodes
   * without data sort last.
   */
  override fun compare(a: T, b: T): Int = compareValues(b.data?.value, a.data?.value)
}

internal class MergedChildrenByDescendingValue<T : CallTreeNode<*>> : Comparator<T> {
  override fun compare(a: T, b: T): Int = compareValues(b.data?.value, a.data?.value)
}

/** The shared instance of this string when an interner is given. */
fun String.tryIntern(interner: com.intellij.util.containers.Interner<String>?): String = interner?.intern(this) ?: this
