// Stand-in for the host platform's speed search: typing in a list or tree selects the first row whose text holds the typed letters.
package com.intellij.ui

import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.beans.PropertyChangeListener
import java.beans.PropertyChangeSupport
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JTree
import javax.swing.tree.TreePath

/** Matches a pattern against a text, letters in order, case ignored unless asked. */
open class SpeedSearchComparator @JvmOverloads constructor(private val shouldMatchFromTheBeginning: Boolean = false) {
  /** The ranges of [text] that [pattern] matches, or null when it does not. */
  fun matchingFragments(pattern: String, text: String): Iterable<IntRange>? {
    // This matches only a contiguous, case-insensitive substring, unlike the platform's
    // comparator, which also matches word starts and scattered letters.
    val index = text.indexOf(pattern, ignoreCase = true)
    if (index < 0 || (shouldMatchFromTheBeginning && index != 0)) return null
    return listOf(index until index + pattern.length)
  }
}

abstract class SpeedSearchBase<C : JComponent>(val component: C) {
  private val changes = PropertyChangeSupport(this)
  var enteredPrefix: String? = null
    private set
  protected var comparator: SpeedSearchComparator = SpeedSearchComparator(false)

  /**
   * Unlike the platform's speed search, no popup shows the typed text.
   */
  init {
    component.addKeyListener(object : KeyAdapter() {
      override fun keyTyped(e: KeyEvent) {
        if (e.keyChar.isISOControl()) return
        find((enteredPrefix ?: "") + e.keyChar)
      }

      override fun keyPressed(e: KeyEvent) {
        if (e.keyCode == KeyEvent.VK_ESCAPE && enteredPrefix != null) find(null)
      }
    })
  }

  /** Selects the first element whose text matches [prefix]. */
  fun find(prefix: String?) {
    val old = enteredPrefix
    enteredPrefix = prefix
    if (prefix != null) allElements().firstOrNull { e -> getElementText(e)?.let { comparator.matchingFragments(prefix, it) } != null }
      ?.let { selectElement(it, prefix) }
    changes.firePropertyChange(ENTERED_PREFIX_PROPERTY_NAME, old, prefix)
  }

  fun addChangeListener(listener: PropertyChangeListener) = changes.addPropertyChangeListener(listener)

  protected abstract fun allElements(): Iterable<Any?>
  protected abstract fun getElementText(element: Any?): String?
  protected abstract fun selectElement(element: Any?, selectedText: String?)

  companion object {
    const val ENTERED_PREFIX_PROPERTY_NAME: String = "enteredPrefix"
  }
}

open class ListSpeedSearch<T>(list: JList<T>, private val toString: (T) -> String?) : SpeedSearchBase<JList<T>>(list) {
  override fun allElements(): Iterable<Any?> = (0 until component.model.size).map { component.model.getElementAt(it) }

  @Suppress("UNCHECKED_CAST")
  override fun getElementText(element: Any?): String? = toString(element as T)

  override fun selectElement(element: Any?, selectedText: String?) {
    @Suppress("UNCHECKED_CAST")
    component.setSelectedValue(element as T, true)
  }

  companion object {
    @JvmStatic
    fun <T> installOn(list: JList<T>, toString: (T) -> String?): ListSpeedSearch<T> = ListSpeedSearch(list, toString)
  }
}

open class TreeSpeedSearch(tree: JTree, protected val canExpand0: Boolean, private val toString: (TreePath) -> String?)
  : SpeedSearchBase<JTree>(tree) {
  private var canExpand = canExpand0

  /** The paths of the rows, or of all nodes when the search may expand. */
  protected open fun allPaths(): com.intellij.util.containers.JBIterable<TreePath> {
    val model = component.model
    val root = model.root ?: return com.intellij.util.containers.JBIterable.empty()
    if (!canExpand) return com.intellij.util.containers.JBIterable.from((0 until component.rowCount).mapNotNull { component.getPathForRow(it) })
    val result = ArrayList<TreePath>()
    val stack = ArrayDeque(listOf(TreePath(root)))
    while (stack.isNotEmpty()) {
      val path = stack.removeLast()
      result.add(path)
      val node = path.lastPathComponent
      for (i in model.getChildCount(node) - 1 downTo 0) stack.addLast(path.pathByAddingChild(model.getChild(node, i)))
    }
    return com.intellij.util.containers.JBIterable.from(result)
  }

  override fun allElements(): Iterable<Any?> = allPaths()

  override fun getElementText(element: Any?): String? = toString(element as TreePath)

  override fun selectElement(element: Any?, selectedText: String?) {
    val path = element as? TreePath ?: return
    component.selectionPath = path
    component.scrollPathToVisible(path)
  }

  open fun setCanExpand(canExpand: Boolean) {
    this.canExpand = canExpand
  }

  companion object {
    @JvmStatic
    fun installOn(tree: JTree, canExpand: Boolean, toString: (TreePath) -> String?): TreeSpeedSearch = TreeSpeedSearch(tree, canExpand, toString)
  }
}

/** Tree speed search with a check box that lets it look inside collapsed nodes. */
open class TreeSpeedSearchInsideCollapsedNodes(tree: JTree, canExpand: Boolean, val checkBoxText: String, toString: (TreePath) -> String)
  : TreeSpeedSearch(tree, canExpand, toString) {
  /** Installs the listeners; the subclass calls it once its own fields are ready. */
  protected fun setupListeners() = Unit
}
