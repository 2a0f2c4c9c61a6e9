// Stand-in for the host platform's file drop on editors: the drop event, its handlers and the manager that asks them.
package com.intellij.openapi.editor

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.File

class FileDropEvent(val project: Project, val files: Collection<File>, val editor: Editor?)

interface FileDropHandler {
  /** True when this handler took the whole drop. */
  suspend fun handleDrop(e: FileDropEvent): Boolean

  companion object {
    val EP_NAME: ExtensionPointName<FileDropHandler> = ExtensionPointName.create("com.intellij.fileDropHandler")
  }
}

/** Offers a drop to the registered handlers in turn; when none takes it, the files open in tabs. */
@Service(Service.Level.PROJECT)
class FileDropManager(private val project: Project) {
  suspend fun drop(editor: Editor?, files: Collection<File>) {
    val event = FileDropEvent(project, files, editor)
    if (FileDropHandler.EP_NAME.extensionList.none { it.handleDrop(event) }) openFilesInTab(editor, files)
  }

  fun openFilesInTab(editor: Editor?, files: Collection<File>) {
    for (file in files) {
      LocalFileSystem.getInstance().findFileByIoFile(file)?.let { FileEditorManager.getInstance(project).openFile(it, true) }
    }
  }
}
