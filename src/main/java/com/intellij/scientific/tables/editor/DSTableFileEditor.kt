/*
 * Gives a table its own editor tab, with no text behind it. DSTableVirtualFile is an empty,
 * read-only in-memory file that carries a tab name and a data retriever. DSTableFileEditorProvider
 * accepts only such files and wraps each one in a DSTableFileEditor. While it is being built, the
 * editor creates a table over a standalone panel description, ties the table and that description
 * to its own disposal, and starts fetching the retriever's data. The table's component is what the
 * editor shows, and its document is an unrelated empty DocumentImpl.
 */
package com.intellij.scientific.tables.editor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.scientific.tables.api.DSTableDataRetrieverFromDataSource
import com.intellij.scientific.tables.api.DSTableDataType
import com.intellij.scientific.tables.api.DisposableDSPanelInfo
import com.intellij.scientific.tables.api.OutputPsiExpression
import com.intellij.scientific.tables.panel.DSTable
import com.intellij.scientific.tables.panel.DSTableProviderImpl
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicLong
import javax.swing.JComponent
import javax.swing.JPanel

/** Tab name of a table opened in an editor when its output has none. */
const val DEFAULT_EDITOR_TAB_NAME: String = "Out"

/**
 * A table opened in an editor tab of its own; it shows the data of [tableDataRetriever].
 */
class DSTableVirtualFile(private val editorTabName: String, val project: Project,
                         val tableDataRetriever: DSTableDataRetrieverFromDataSource) : VirtualFile() {
  /**
   * Each instance takes the next value of the shared counter, so the first file gets 1 and the
   * next gets 2. Two tabs both named "Out" therefore get the distinct paths "Out#1" and "Out#2",
   * and timeStamp reports the same number.
   */
  private val stamp = NEXT_ID.incrementAndGet()
  override val name: String get() = editorTabName
  override val path: String get() = "$editorTabName#$stamp"
  override val isDirectory: Boolean get() = false
  /**
   * The file is valid unconditionally and has no parent. Its length and contents are empty because
   * the table's rows come from the retriever, not from bytes.
   */
  override val isValid: Boolean get() = true
  override val parent: VirtualFile? get() = null
  override val children: Array<VirtualFile> get() = emptyArray()
  override val length: Long get() = 0
  override val timeStamp: Long get() = stamp
  override val fileSystem: VirtualFileSystem get() = DSTableFileSystem
  override fun contentsToByteArray(): ByteArray = ByteArray(0)
  /**
   * Every write attempt throws, so nothing can be saved into a table file.
   */
  override fun getOutputStream(requestor: Any?): OutputStream = throw UnsupportedOperationException("A table file is read-only")

  /**
   * findFileByPath returns null for every path, so a table file cannot be looked up again from its
   * path; callers must keep the file object itself.
   */
  private object DSTableFileSystem : VirtualFileSystem() {
    override val protocol: String = "dstable"
    override fun findFileByPath(path: String): VirtualFile? = null
  }

  private companion object {
    /**
     * The counter is atomic, so files created on different threads still get distinct stamps.
     */
    val NEXT_ID = AtomicLong()
  }
}

/**
 * Shows the table of a [DSTableVirtualFile]: a new table view over the file's retriever.
 */
class DSTableFileEditor(override val project: Project, private val file: DSTableVirtualFile) : UserDataHolderBase(), FileEditor, Editor {
  /**
   * Describes a standalone panel: no host editor, not an inlay, not inside a notebook, no border
   * and no outer component. The inner scrollbar is enabled whatever additional height is asked
   * about. This must be declared before table, because property initializers run in declaration
   * order.
   */
  private val panelInfo = object : DisposableDSPanelInfo() {
    override val mainPanel: JPanel = JPanel(java.awt.BorderLayout())
    override val editor: Editor? get() = null
    override val cellLinesIntervalSupplier: (() -> IntRange)? get() = null
    override val dimensionsOnOuterComponentSupported: Boolean get() = false
    override val outerComponent: JComponent? get() = null
    override val isInlay: Boolean get() = false
    override fun isInnerComponentScrollbarEnabled(additionalHeight: Int): Boolean = true
    override val insideNotebook: Boolean get() = false
    override val scrollPastLastLine: Boolean get() = false
    override val showBorder: Boolean get() = false
    override val outputExpression: OutputPsiExpression? get() = null
  }

  /**
   * If the retriever reports no table type, the table falls back to GENERIC_TABLE. Registering the
   * table's disposable and panelInfo under this editor releases both when the editor is disposed.
   * fetchData runs inside the initializer, so loading starts as soon as the editor is constructed.
   */
  val table: DSTable = DSTableProviderImpl.createTable(project, panelInfo, false,
                                                       file.tableDataRetriever.tableType ?: DSTableDataType.GENERIC_TABLE,
                                                       file.tableDataRetriever.isDynamicTable).also {
    Disposer.register(this, it.disposable)
    Disposer.register(this, panelInfo)
    it.fetchData(file.tableDataRetriever, false)
  }

  /**
   * The document is empty and is not connected to the file or to the table.
   */
  override val document: Document = DocumentImpl("")
  /**
   * Disposal state is asked of the Disposer, not kept in a field.
   */
  override val isDisposed: Boolean get() = Disposer.isDisposed(this)
  override val contentComponent: JComponent get() = table.component
  override fun getComponent(): JComponent = table.component
  override fun getName(): String = file.name
  override fun getFile(): VirtualFile = file
  /**
   * Nothing to release here: the table and panelInfo are Disposer children of this editor and are
   * disposed with it.
   */
  override fun dispose() = Unit
}

/**
 * Opens table files in a [DSTableFileEditor].
 */
class DSTableFileEditorProvider : FileEditorProvider {
  /**
   * createEditor casts without checking, so it relies on accept having returned true for the same
   * file.
   */
  override fun accept(project: Project, file: VirtualFile): Boolean = file is DSTableVirtualFile
  override fun createEditor(project: Project, file: VirtualFile): Editor = DSTableFileEditor(project, file as DSTableVirtualFile)
  /**
   * Saving does nothing because table files are read-only.
   */
  override fun saveEditor(editor: Editor) = Unit
}
