/*
 * Converts a TableCommand into a code string produced by the implementing provider.
 */
package com.intellij.scientific.tables.api

interface TableCommandCodeProvider {

  fun getCommandCode(tableCommand: TableCommand): String
}
