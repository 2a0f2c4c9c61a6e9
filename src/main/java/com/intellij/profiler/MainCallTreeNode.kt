package com.intellij.profiler

import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.model.CallWithValue
import com.intellij.profiler.model.CallWithValueImpl

/** The mutable node that builders fill: [value] (first [totalTime]) is the total of the call, its callees included. */
open class MainCallTreeNode<Call>(
  private val call: Call?,
  totalTime: Long,
  override var depth: Int,
  override var parent: MainCallTreeNode<Call>? = null
) : CallTreeNode<Call> {
  /**
   * Changed only through the methods below; children exposes it read-only.
   */
  private var myChildren: MutableList<MainCallTreeNode<Call>> = ArrayList(0)

  var value: Long = totalTime

  val callOrNull: Call? get() = call

  override val data: CallWithValue<Call>?
    get() = call?.let { CallWithValueImpl(it, value) }

  override val children: List<MainCallTreeNode<Call>> get() = myChildren

  fun addChild(child: MainCallTreeNode<Call>) {
    // Sets the parent link too, so both directions stay in step.
    child.parent = this
    myChildren.add(child)
  }

  fun addChildren(children: Collection<MainCallTreeNode<Call>>) {
    children.forEach { addChild(it) }
  }

  fun replaceChild(old: MainCallTreeNode<Call>, new: MainCallTreeNode<Call>) {
    val index = myChildren.indexOfFirst { it === old }
    // Matched by identity, not equals; an absent [old] throws IllegalArgumentException.
    require(index >= 0) { "$old is not a child of $this" }
    // [new]'s parent is not set here, and [old] keeps its parent.
    myChildren[index] = new
  }

  /** Releases spare capacity once the node is final; children are kept by descending value. */
  fun compactChildren() {
    // A sorted copy with no spare capacity; equal values keep their order, as the sort is stable.
    myChildren = ArrayList(myChildren.sortedByDescending { it.value })
  }

  override fun toString(): String = "${call ?: "<root>"}: $value"

  companion object {
    /**
     * A root has no call, value 0 and depth 0.
     */
    fun <Call> root(): MainCallTreeNode<Call> = MainCallTreeNode(null, 0L, 0)
  }
}
