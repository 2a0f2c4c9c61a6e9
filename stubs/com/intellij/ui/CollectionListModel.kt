// Stand-in for the host platform's list model backed by a list of items.
package com.intellij.ui

import javax.swing.AbstractListModel

open class CollectionListModel<T> : AbstractListModel<T>() {
  private val list = mutableListOf<T>()

  val items: List<T> get() = list.toList()

  override fun getSize(): Int = list.size
  override fun getElementAt(index: Int): T = list[index]

  fun add(index: Int, element: T) {
    list.add(index, element)
    fireIntervalAdded(this, index, index)
  }

  fun remove(index: Int) {
    list.removeAt(index)
    fireIntervalRemoved(this, index, index)
  }

  fun removeAll() {
    val size = list.size
    list.clear()
    if (size > 0) fireIntervalRemoved(this, 0, size - 1)
  }

  fun getElementIndex(element: T): Int = list.indexOf(element)

  fun setElementAt(element: T, index: Int) {
    list[index] = element
    fireContentsChanged(this, index, index)
  }
}
