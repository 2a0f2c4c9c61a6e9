// Stand-in for the host platform's document implementation: a text buffer that tells its listeners of each change.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.DocumentEvent
import com.intellij.openapi.editor.DocumentListener
import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.CopyOnWriteArrayList

class DocumentImpl(text: CharSequence) : UserDataHolderBase(), Document {
  private val buffer = StringBuilder(text)
  private val listeners = CopyOnWriteArrayList<DocumentListener>()

  override val text: String get() = buffer.toString()
  override val textLength: Int get() = buffer.length
  override val lineCount: Int get() = buffer.count { it == '\n' } + 1
  override var isWritable: Boolean = true
  override var modificationStamp: Long = 0
    private set

  override fun getLineStartOffset(line: Int): Int {
    require(line in 0 until lineCount) { "Line $line is out of 0..${lineCount - 1}" }
    var offset = 0
    repeat(line) { offset = buffer.indexOf("\n", offset) + 1 }
    return offset
  }

  override fun getLineEndOffset(line: Int): Int {
    val end = buffer.indexOf("\n", getLineStartOffset(line))
    return if (end < 0) buffer.length else end
  }

  override fun getLineNumber(offset: Int): Int {
    require(offset in 0..buffer.length) { "Offset $offset is out of 0..${buffer.length}" }
    return (0 until offset).count { buffer[it] == '\n' }
  }

  override fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)

  /**
   * No write action is asked for and \r is let in, where the platform's document needs both a
   * write action and \n-only line breaks; the stamp here only counts changes from zero.
   */
  override fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
    check(isWritable) { "The document is read-only" }
    buffer.replace(startOffset, endOffset, s.toString())
    modificationStamp++
    val event = DocumentEvent(this, startOffset, endOffset - startOffset)
    listeners.forEach { it.documentChanged(event) }
  }

  override fun addDocumentListener(listener: DocumentListener) {
    listeners.add(listener)
  }
}
