// Stand-in for the host platform's sorted list model: items kept in the comparator's order.
package com.intellij.ui

import javax.swing.AbstractListModel

open class SortedListModel<T>(private val comparator: Comparator<in T>) : AbstractListModel<T>() {
  private val list = ArrayList<T>()

  constructor(items: Collection<T>, comparator: Comparator<in T>) : this(comparator) {
    addAll(items)
  }

  fun add(item: T): Int {
    val index = list.binarySearch(item, comparator).let { if (it < 0) -it - 1 else it }
    list.add(index, item)
    fireIntervalAdded(this, index, index)
    return index
  }

  fun addAll(items: Collection<T>) {
    items.forEach { add(it) }
  }

  val items: List<T> get() = list.toList()

  override fun getSize(): Int = list.size
  override fun getElementAt(index: Int): T = list[index]
  operator fun get(index: Int): T = list[index]
  fun indexOf(item: T): Int = list.indexOf(item)
}
