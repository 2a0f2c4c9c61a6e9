/*
 * Command holding a table variable, start and end rows, an optional format and a CSV flag.
 */
package com.intellij.scientific.tables.api

class SliceTableCommand(
  override val tableVariable: String,
  val useCsvSerialization: Boolean,
  val format: String?,
  val startRow: Int,
  val endRow: Int
) : TableCommand
