// Stand-in for the host platform's editor documents: text with line offsets and change listeners.
package com.intellij.openapi.editor

import com.intellij.openapi.util.UserDataHolder

interface Document : UserDataHolder {
  val text: String
  val textLength: Int
  val lineCount: Int
  val isWritable: Boolean
  val modificationStamp: Long

  fun getLineStartOffset(line: Int): Int
  fun getLineEndOffset(line: Int): Int
  fun getLineNumber(offset: Int): Int
  fun insertString(offset: Int, s: CharSequence)
  fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence)
  fun addDocumentListener(listener: DocumentListener)
}

fun interface DocumentListener {
  fun documentChanged(event: DocumentEvent)
}

/** A change of [document]: [oldLength] characters at [offset] were replaced. */
class DocumentEvent(val document: Document, val offset: Int, val oldLength: Int)
