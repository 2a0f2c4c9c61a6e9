// Stand-in for the host platform's file editor manager and file-to-document map: opens files in editors and tracks each file's document.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** Opens the files it accepts in an editor of its own. */
interface FileEditorProvider {
  fun accept(project: Project, file: VirtualFile): Boolean
  fun createEditor(project: Project, file: VirtualFile): Editor

  /** Writes what [editor] shows back to its file. */
  fun saveEditor(editor: Editor)

  companion object {
    val EP_NAME: ExtensionPointName<FileEditorProvider> = ExtensionPointName.create("com.intellij.fileEditorProvider")
  }
}

@Service(Service.Level.PROJECT)
class FileEditorManager(private val project: Project) {
  private val open = CopyOnWriteArrayList<VirtualFile>()
  private val editors = ConcurrentHashMap<VirtualFile, Editor>()
  private val providers = ConcurrentHashMap<Editor, FileEditorProvider>()

  val openFiles: Array<VirtualFile> get() = open.toTypedArray()

  /** The editor of the file opened last with focus. */
  var selectedTextEditor: Editor? = null
    private set

  /** Opens [file] in the editor of the first provider that accepts it, or else as plain text; a folder gets no editor. */
  fun openFile(file: VirtualFile, focusEditor: Boolean) {
    if (file !in open) open.add(file)
    if (file.isDirectory) return
    val opened = !editors.containsKey(file)
    // Plain text is read here, and saved by saveAll, as UTF-8; the host uses each file's charset
    // and line separators.
    val editor = editors.computeIfAbsent(file) {
      FileEditorProvider.EP_NAME.extensionList.firstOrNull { it.accept(project, file) }?.let { p -> p.createEditor(project, file).also { providers[it] = p } }
      ?: EditorImpl(DocumentImpl(String(file.contentsToByteArray(), Charsets.UTF_8)).also { FileDocumentManager.getInstance().bind(it, file) }, project)
    }
    if (focusEditor) selectedTextEditor = editor
    if (opened) project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpened(this, file)
  }

  fun getEditor(file: VirtualFile): Editor? = editors[file]

  /** Opens the descriptor's file as [openFile] does; gives the file editors now open for it. */
  fun openEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): List<FileEditor> {
    openFile(descriptor.file, focusEditor)
    // Empty for plain text, whose editor is no FileEditor here; the host gives its text editor.
    return listOfNotNull(editors[descriptor.file] as? FileEditor)
  }

  /** Saves every open editor: through its provider, or as the plain text of its document. */
  fun saveAll() {
    for ((file, editor) in editors) {
      providers[editor]?.saveEditor(editor) ?: file.setBinaryContent(editor.document.text.toByteArray(Charsets.UTF_8))
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): FileEditorManager = project.service()
  }
}

/** Hears of files that get an editor. */
interface FileEditorManagerListener {
  fun fileOpened(source: FileEditorManager, file: VirtualFile) = Unit

  companion object {
    @JvmField val FILE_EDITOR_MANAGER: Topic<FileEditorManagerListener> = Topic("file editor events", FileEditorManagerListener::class.java)
  }
}

@Service(Service.Level.APP)
class FileDocumentManager {
  fun getFile(document: Document): VirtualFile? = FILE_KEY.get(document)

  /** The document of [file] that an open editor shows, if one does. */
  fun getCachedDocument(file: VirtualFile): Document? =
    com.intellij.openapi.project.ProjectManager.getInstance().openProjects.firstNotNullOfOrNull { FileEditorManager.getInstance(it).getEditor(file) }?.document

  /** Ties [document] to [file]; editors that show a file as another text use this. */
  fun bind(document: Document, file: VirtualFile) = FILE_KEY.set(document, file)

  companion object {
    private val FILE_KEY = Key.create<VirtualFile>("FileDocumentManager.file")

    @JvmStatic
    fun getInstance(): FileDocumentManager = service()
  }
}
