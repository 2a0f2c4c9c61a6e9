/*
 * Open runtime exception for table data errors, with an optional cause.
 */
package com.intellij.scientific.tables

open class DSTableDataException : RuntimeException {

  constructor(message: String?) : super(message)
  constructor(message: String?, cause: Throwable) : super(message, cause)
}
