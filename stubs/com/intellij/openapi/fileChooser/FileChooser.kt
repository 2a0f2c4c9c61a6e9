// Stand-in for the host platform's file chooser: a Swing file dialog, filtered by the descriptor.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import javax.swing.JFileChooser
import javax.swing.filechooser.FileFilter

class FileChooserDescriptor(
  val chooseFiles: Boolean,
  val chooseFolders: Boolean,
  val chooseJars: Boolean,
  val chooseJarsAsFiles: Boolean,
  val chooseJarContents: Boolean,
  val chooseMultiple: Boolean,
) {
  var title: String? = null
    private set
  private var filter: (VirtualFile) -> Boolean = { true }

  fun withTitle(title: String?): FileChooserDescriptor = apply { this.title = title }

  fun withFileFilter(filter: (VirtualFile) -> Boolean): FileChooserDescriptor = apply { this.filter = filter }

  /**
   * Only the file-or-folder choice and the filter are checked in this stub; the jar flags and
   * chooseMultiple are ignored, unlike the platform's descriptor.
   */
  fun isFileSelectable(file: VirtualFile): Boolean = (if (file.isDirectory) chooseFolders else chooseFiles) && filter(file)
}

object FileChooserDescriptorFactory {
  @JvmStatic
  fun createSingleFileNoJarsDescriptor(): FileChooserDescriptor = FileChooserDescriptor(true, false, false, false, false, false)
}

/** Shows the dialog; a chooser without a display has nothing to show and chooses nothing. */
@Service(Service.Level.APP)
open class FileChooserFactory {
  /**
   * [project] is unused in this stub: the dialog has no parent window, unlike the platform's
   * chooser, which ties its dialog to the project's frame.
   */
  open fun choose(descriptor: FileChooserDescriptor, project: Project?, toSelect: VirtualFile?): VirtualFile? {
    if (ApplicationManager.getApplication().isHeadlessEnvironment) return null
    val chooser = JFileChooser(toSelect?.toNioPath()?.toFile())
    chooser.dialogTitle = descriptor.title
    chooser.fileFilter = object : FileFilter() {
      override fun accept(f: File) = f.isDirectory || LocalFileSystem.getInstance().findFileByIoFile(f)?.let(descriptor::isFileSelectable) == true
      override fun getDescription() = descriptor.title ?: ""
    }
    if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return null
    return LocalFileSystem.getInstance().findFileByIoFile(chooser.selectedFile)?.takeIf(descriptor::isFileSelectable)
  }

  companion object {
    @JvmStatic
    fun getInstance(): FileChooserFactory = service()
  }
}

object FileChooser {
  @JvmStatic
  fun chooseFile(descriptor: FileChooserDescriptor, project: Project?, toSelect: VirtualFile?): VirtualFile? =
    FileChooserFactory.getInstance().choose(descriptor, project, toSelect)
}
