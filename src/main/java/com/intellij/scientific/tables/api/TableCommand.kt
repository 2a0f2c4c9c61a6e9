/*
 * Sealed command base; implementers must share this module and package and name a table variable.
 */
package com.intellij.scientific.tables.api

sealed interface TableCommand {
  val tableVariable: String
}
