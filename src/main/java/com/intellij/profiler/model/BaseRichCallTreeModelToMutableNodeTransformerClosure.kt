/*
 * Copies a tree of TreeNodeWithParent into new mutable nodes, and visits every node because the
 * precondition always holds. transform builds each copy unlinked, with a new value object, empty
 * children and no parent. postProcess then links each copy to its already mapped parent in both
 * directions.
 */
package com.intellij.profiler.model

import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.model.diff.DiffCallWithValue
import com.intellij.profiler.model.diff.produceDiffDependentValue
import com.intellij.util.SmartList

/** Copies a tree into mutable nodes, re-creating the call value of each node. */
internal class BaseRichCallTreeModelToMutableNodeTransformerClosure internal constructor() :
  TreeTransformer<TreeNodeWithParent, BaseRichCallTreeModel.MutableNode<*>> {
  override fun preConditionChecker(node: TreeNodeWithParent) = true

  override fun children(node: TreeNodeWithParent): List<TreeNodeWithParent> = node.children

  override fun transform(node: TreeNodeWithParent): Transformation.Single<BaseRichCallTreeModel.MutableNode<*>> {
    // A node without data keeps a null value. Otherwise the call is kept and the value is rebuilt
    // as either a plain or a diff value.
    val value = (node.data as CallWithValue<*>?)?.let {
      it.produceDiffDependentValue(
        { v -> CallWithValueImpl(it.call, v) },
        { baseline, new -> DiffCallWithValue(it.call, baseline, new) }
      )
    }
    return Transformation.Single(BaseRichCallTreeModel.MutableNode(value, node.depth, SmartList(), null))
  }

  override fun postProcess(alreadyMappedParent: BaseRichCallTreeModel.MutableNode<*>,
                           node: BaseRichCallTreeModel.MutableNode<*>) {
    @Suppress("UNCHECKED_CAST")
    val parent = alreadyMappedParent as BaseRichCallTreeModel.MutableNode<BaseCallStackElement>
    @Suppress("UNCHECKED_CAST")
    val child = node as BaseRichCallTreeModel.MutableNode<BaseCallStackElement>
    parent.children.add(child)
    @Suppress("DEPRECATION")
    child.parent = parent
  }
}
