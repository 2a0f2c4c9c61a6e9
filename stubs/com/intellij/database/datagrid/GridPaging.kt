// Stand-in for the data grid's page-size setup and column-tree helpers.
package com.intellij.database.datagrid

import com.intellij.util.containers.JBTreeTraverser

/** Gives the hook-up's pages the helper's default size, or no limit. */
fun setPageSize(hookUp: GridDataHookUpBase<*, *>, helper: GridHelper) {
  hookUp.pageModel.pageSize = if (helper.isLimitDefaultPageSize) helper.defaultPageSize else GridPagingModel.UNLIMITED_PAGE_SIZE
}

object ColumnHierarchyUtil {
  /** Every path from the traverser's root down to a leaf, root first. */
  @JvmStatic
  fun <T : Any> getPathsToLeafColumns(traverser: JBTreeTraverser<T>): List<List<T>> {
    val paths = mutableListOf<List<T>>()
    fun walk(node: T, path: List<T>) {
      val children = traverser.children(node).toList()
      if (children.isEmpty()) paths.add(path + node) else children.forEach { walk(it, path + node) }
    }
    traverser.roots.forEach { walk(it, emptyList()) }
    return paths
  }
}
