// Stand-in for the host platform's file editor (an editor that is no text editor) and the place a file is opened at.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JComponent

interface FileEditor : UserDataHolder, Disposable {
  fun getComponent(): JComponent
  fun getName(): String
  fun getFile(): VirtualFile?
}

class OpenFileDescriptor(val project: Project, val file: VirtualFile) {
  var offset: Int = 0
    private set

  constructor(project: Project, file: VirtualFile, offset: Int) : this(project, file) {
    this.offset = offset
  }

  /** Opens [file] in an editor of [project]. */
  fun navigateInEditor(project: Project, requestFocus: Boolean): Boolean {
    // Ignores offset; the host's also puts the caret there.
    FileEditorManager.getInstance(project).openFile(file, requestFocus)
    return true
  }
}
