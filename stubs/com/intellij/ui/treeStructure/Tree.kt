// Stand-in for the host platform's tree: a JTree with an empty text and an isEmpty check.
package com.intellij.ui.treeStructure

import com.intellij.util.ui.StatusText
import java.awt.Graphics
import javax.swing.JTree
import javax.swing.tree.TreeModel

open class Tree(model: TreeModel?) : JTree(model) {
  constructor() : this(null as TreeModel?)

  val emptyText: StatusText = StatusText(this)

  val isEmpty: Boolean get() = model?.root == null || (!isRootVisible && model.getChildCount(model.root) == 0)

  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)
    if (isEmpty) emptyText.paint(this, g)
  }
}
