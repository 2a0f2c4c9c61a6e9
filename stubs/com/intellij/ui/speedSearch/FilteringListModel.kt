// Stand-in for the host platform's filtering list model: the items of another model that pass a filter.
package com.intellij.ui.speedSearch

import javax.swing.AbstractListModel
import javax.swing.ListModel
import javax.swing.event.ListDataEvent
import javax.swing.event.ListDataListener

/**
 * Rebuilds its filtered copy on every change of the original model or the filter, reported as all
 * rows removed, then all added.
 */
class FilteringListModel<T>(private val original: ListModel<T>) : AbstractListModel<T>() {
  private var filter: (T) -> Boolean = { true }
  private var shown: List<T> = emptyList()

  init {
    original.addListDataListener(object : ListDataListener {
      override fun intervalAdded(e: ListDataEvent) = refilter()
      override fun intervalRemoved(e: ListDataEvent) = refilter()
      override fun contentsChanged(e: ListDataEvent) = refilter()
    })
    refilter()
  }

  fun setFilter(filter: (T) -> Boolean) {
    this.filter = filter
    refilter()
  }

  fun refilter() {
    val old = shown.size
    shown = (0 until original.size).map(original::getElementAt).filter(filter)
    if (old > 0) fireIntervalRemoved(this, 0, old - 1)
    if (shown.isNotEmpty()) fireIntervalAdded(this, 0, shown.size - 1)
  }

  override fun getSize(): Int = shown.size
  override fun getElementAt(index: Int): T = shown[index]
}
