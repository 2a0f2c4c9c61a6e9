/*
 * Column-major table data tagged with its id, where null columns mean empty.
 */
package com.intellij.scientific.tables

data class DSTableRawData(
  val id: DataId,
  val cols: List<List<Any?>>? = null,
) {
  val isEmpty: Boolean
    get() = cols == null
}
