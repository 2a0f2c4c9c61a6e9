package com.intellij.ml.llm.completion.cloud.inline.removals

import com.intellij.lang.Language
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key

/** What was last deleted in an editor, kept with the editor. */
class EditorRemovalsHistory(val lastRemovedLine: String?) {
  companion object {
    /**
     * The history is stored as user data of the editor.
     */
    val KEY: Key<EditorRemovalsHistory> = Key.create("cloud.completion.removals")

    /**
     * Null when nothing was recorded for the editor.
     */
    fun get(editor: Editor): EditorRemovalsHistory? = editor.getUserData(KEY)
  }
}

/** Whether deleting [removedLine] asks for a completion: when a whole line of code went, its place may be filled anew. */
object CloudCompletionOnRemovalTrigger {
  /**
   * The language is not looked at. Any line that is not blank triggers.
   */
  fun shouldTriggerOnRemoval(language: Language, removedLine: String): Boolean = removedLine.isNotBlank()
}
