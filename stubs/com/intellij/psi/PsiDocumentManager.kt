// Stand-in for the host platform's PSI: a document's file as one element, its file type, and walking elements by range.
package com.intellij.psi

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile

/** A piece of a file's syntax tree, by its range in the file. */
interface PsiElement {
  val project: Project
  val textRange: TextRange
  val children: List<PsiElement> get() = emptyList()
  /**
   * Always true here; in the platform an element can turn invalid after its file changes.
   */
  val isValid: Boolean get() = true
  val textOffset: Int get() = textRange.startOffset

  /** The element to go to when this one is picked: its source, for a compiled element. */
  val navigationElement: PsiElement get() = this

  /** The file the element is in. */
  val containingFile: PsiFile? get() = null
}

/** A file as one element: its syntax is not parsed here. */
open class PsiFile(val virtualFile: VirtualFile, private val owner: Project? = null) : PsiElement {
  val fileType: FileType get() = virtualFile.fileType
  val name: String get() = virtualFile.name
  /** The language of a language file type; plain text for files of unknown type; else the language with the file type's name, if one is known. */
  val language: com.intellij.lang.Language
    get() = (fileType as? com.intellij.openapi.fileTypes.LanguageFileType)?.language ?: fileType.takeIf { it !is com.intellij.openapi.fileTypes.PlainTextFileType && it != com.intellij.openapi.fileTypes.UnknownFileType }
              ?.let { com.intellij.lang.Language.findLanguageByID(it.name) } ?: com.intellij.openapi.fileTypes.PlainTextLanguage.INSTANCE
  override val project: Project get() = owner ?: ProjectManager.getInstance().defaultProject
  val text: String get() = FileDocumentManager.getInstance().getCachedDocument(virtualFile)?.text ?: String(virtualFile.contentsToByteArray(), Charsets.UTF_8)
  override val textRange: TextRange get() = TextRange(0, text.length)
  override val containingFile: PsiFile get() = this
}

/** Walks a syntax tree from its root, parents first. */
class SyntaxTraverser private constructor(private val elements: Sequence<PsiElement>) : Iterable<PsiElement> {
  /** The elements whose range meets [range]. */
  fun onRange(range: TextRange): SyntaxTraverser =
    SyntaxTraverser(elements.filter { it.textRange.intersection(range)?.let { common -> !common.isEmpty || range.isEmpty } == true })

  fun filter(condition: (PsiElement) -> Boolean): SyntaxTraverser = SyntaxTraverser(elements.filter(condition))

  override fun iterator(): Iterator<PsiElement> = elements.iterator()

  companion object {
    @JvmStatic
    fun psiTraverser(root: PsiElement): SyntaxTraverser = SyntaxTraverser(sequence {
      val stack = ArrayDeque(listOf(root))
      while (stack.isNotEmpty()) {
        val next = stack.removeFirst()
        yield(next)
        next.children.asReversed().forEach(stack::addFirst)
      }
    })
  }
}

@Service(Service.Level.PROJECT)
class PsiDocumentManager(private val project: Project) {
  /**
   * Builds a new PsiFile on each call; the platform returns a cached one.
   */
  fun getPsiFile(document: Document): PsiFile? = FileDocumentManager.getInstance().getFile(document)?.let { PsiFile(it, project) }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiDocumentManager = project.service()
  }
}
