/*
 * Contract for a table view in a panel: callers pass a retriever to fetchData, get a callback for
 * that load, and read the table's Swing component, dimension text and disposable.
 */
package com.intellij.scientific.tables.panel

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.ActionCallback
import com.intellij.openapi.util.NlsActions
import com.intellij.scientific.tables.api.DSTableDataRetrieverFromDataSource

import javax.swing.JComponent

interface DSTable {
  fun fetchData(
    tableDataRetriever: DSTableDataRetrieverFromDataSource,
    isUpdate: Boolean
  ): ActionCallback

  fun setVisibleRowCount(v: Int)

  val tableDataRetrieverFromDataSource: DSTableDataRetrieverFromDataSource?

  @NlsActions.ActionText
  fun getDimensionsText(tableDataRetriever: DSTableDataRetrieverFromDataSource): String?

  val component: JComponent

  val disposable: Disposable
}
