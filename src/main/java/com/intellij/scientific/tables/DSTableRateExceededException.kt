/*
 * Signals a load failure that the retriever answers by halving its chunk size and retrying.
 */
package com.intellij.scientific.tables

class DSTableRateExceededException(message: String?) : DSTableDataException(message) {
  companion object {
    const val EXCEPTION_MESSAGE_TITLE = "IOPub data rate exceeded."
  }
}
