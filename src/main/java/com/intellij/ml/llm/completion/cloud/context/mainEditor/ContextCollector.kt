package com.intellij.ml.llm.completion.cloud.context.mainEditor

import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.openapi.application.readAction
import com.intellij.openapi.fileEditor.FileEditorManager

/** A piece of context from another place of the project. */
class CloudContextItem(val filepath: String, val origin: String, val name: String, val content: String)

/** Gathers the context a request sends along with its file. */
interface ContextCollector {
  val id: String

  suspend fun collect(request: CloudCompletionRequest): List<CloudContextItem>

  companion object {
    /** Sends no context. */
    val EMPTY: ContextCollector = object : ContextCollector {
      override val id: String = "Empty"
      override suspend fun collect(request: CloudCompletionRequest): List<CloudContextItem> = emptyList()
    }
  }
}

/** The texts of the other files open in editors, most recent first, at most [MAX_FILES] of [MAX_CHARS] characters each. */
object RecentlyViewedContextCollector : ContextCollector {
  /**
   * Counted after the request's own file is left out, so up to five other files.
   */
  private const val MAX_FILES = 5
  private const val MAX_CHARS = 4_000

  override val id: String = "Recent"

  override suspend fun collect(request: CloudCompletionRequest): List<CloudContextItem> = readAction {
    val manager = FileEditorManager.getInstance(request.project)
    // Reversing puts the last of the open files first. Files without an editor are dropped after
    // the limit, so fewer than five may come back.
    manager.openFiles.reversed().filter { it != request.file.virtualFile }.take(MAX_FILES).mapNotNull { file ->
      val text = manager.getEditor(file)?.document?.text ?: return@mapNotNull null
      // Keeps the first 4000 characters. The origin is "recent" and the name is always empty.
      CloudContextItem(file.path, "recent", "", text.take(MAX_CHARS))
    }
  }
}

/** Gives the text of the request's file before and after the caret. */
interface FileCollector {
  fun collect(request: CloudCompletionRequest): Pair<String, String>

  companion object {
    /** The document's text as it is. */
    val PLAIN: FileCollector = object : FileCollector {
      override fun collect(request: CloudCompletionRequest): Pair<String, String> {
        val text = request.editor.document.text
        val offset = request.parameters.offset
        // The offset must lie within the document text, or substring throws.
        return text.substring(0, offset) to text.substring(offset)
      }
    }
  }
}
