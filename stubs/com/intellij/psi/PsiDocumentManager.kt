// Stand-in for the host platform's PSI: a document's file and its file type.
package com.intellij.psi

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class PsiFile(val virtualFile: VirtualFile) {
  val fileType: FileType get() = virtualFile.fileType
}

@Service(Service.Level.PROJECT)
class PsiDocumentManager(private val project: Project) {
  fun getPsiFile(document: Document): PsiFile? = FileDocumentManager.getInstance().getFile(document)?.let { PsiFile(it) }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiDocumentManager = project.service()
  }
}
