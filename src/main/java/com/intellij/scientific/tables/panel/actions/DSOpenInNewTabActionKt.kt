/*
 * Decides whether a table will use the advanced table view. It needs DataSpell, the registry flag
 * on (default true), a retriever reporting a dynamic table, and a type other than Kotlin dataframe
 * or external; any failed check or a missing retriever gives false.
 */
@file:JvmName("DSOpenInNewTabActionKt")

package com.intellij.scientific.tables.panel.actions

import com.intellij.openapi.util.registry.Registry
import com.intellij.scientific.tables.api.DSTableDataType
import com.intellij.scientific.tables.panel.DSTable
import com.intellij.util.PlatformUtils

fun isPowerfulTableEnabled(): Boolean = Registry.`is`("jupyter.tables.open.advanced.tables", true)

fun DSTable.willUsePowerfulTable(): Boolean {
  if (!PlatformUtils.isDataSpell()) return false
  if (!isPowerfulTableEnabled()) return false
  val tableDataRetriever = tableDataRetrieverFromDataSource ?: return false
  if (!tableDataRetriever.isDynamicTable) return false
  val kotlinTables = listOf(DSTableDataType.KOTLIN_DATAFRAME, DSTableDataType.EXTERNAL)
  if (tableDataRetriever.tableType in kotlinTables) return false
  return true
}
