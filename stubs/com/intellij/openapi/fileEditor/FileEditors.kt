// Stand-in for the host platform's file editor manager and file-to-document map: tracks the open files and each file's document.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

@Service(Service.Level.PROJECT)
class FileEditorManager(private val project: Project) {
  private val open = CopyOnWriteArrayList<VirtualFile>()

  val openFiles: Array<VirtualFile> get() = open.toTypedArray()

  fun openFile(file: VirtualFile, focusEditor: Boolean) {
    if (file !in open) open.add(file)
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): FileEditorManager = project.service()
  }
}

@Service(Service.Level.APP)
class FileDocumentManager {
  fun getFile(document: Document): VirtualFile? = FILE_KEY.get(document)

  /** Ties [document] to [file]; editors that show a file as another text use this. */
  fun bind(document: Document, file: VirtualFile) = FILE_KEY.set(document, file)

  companion object {
    private val FILE_KEY = Key.create<VirtualFile>("FileDocumentManager.file")

    @JvmStatic
    fun getInstance(): FileDocumentManager = service()
  }
}
