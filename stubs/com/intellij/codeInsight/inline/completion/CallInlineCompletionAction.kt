// Stand-in for the host platform's action that calls inline completion at the caret: the first enabled provider's suggestion is inserted, as accepting it with Tab does.
package com.intellij.codeInsight.inline.completion

import com.intellij.codeInsight.inline.completion.logs.InlineCompletionLogsContainer
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestion
import com.intellij.launcher.Host
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.DumbAware
import com.intellij.psi.PsiDocumentManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CallInlineCompletionAction : AnAction(), DumbAware {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = e.getData(CommonDataKeys.EDITOR) != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val editor = e.getData(CommonDataKeys.EDITOR) ?: return
    val project = editor.project ?: return
    Host.pendingWork += project.coroutineScope.launch(Dispatchers.Default) {
      // Inserts the suggestion at once and posts a notification, while the platform's action only
      // shows gray text for the user to accept.
      val inserted = complete(editor)
      NotificationGroupManager.getInstance().getNotificationGroup("Inline Completion")
        .createNotification(inserted?.let { "Inserted: $it" } ?: "No suggestion", NotificationType.INFORMATION).notify(project)
    }
  }

  companion object {
    /** Asks the providers in turn within a logged session; the first enabled one's suggestion is inserted at the caret. Gives the inserted text. */
    suspend fun complete(editor: Editor): String? {
      val logs = InlineCompletionLogsContainer()
      editor.putUserData(InlineCompletionLogsContainer.KEY, logs)
      try {
        return askProviders(editor)
      }
      finally {
        editor.putUserData(InlineCompletionLogsContainer.KEY, null)
        logs.logSession()
      }
    }

    private suspend fun askProviders(editor: Editor): String? {
      val event = InlineCompletionEvent.DirectCall(editor)
      val provider = InlineCompletionProvider.EP_NAME.extensionList.firstOrNull { it.isEnabled(event) } ?: return null
      val request = readAction {
        val file = PsiDocumentManager.getInstance(editor.project ?: return@readAction null).getPsiFile(editor.document) ?: return@readAction null
        val offset = editor.caretModel.offset
        InlineCompletionRequest(event, file, editor, editor.document, offset, offset)
      } ?: return null
      val suggestion: InlineCompletionSuggestion = provider.getSuggestion(request)
      val text = suggestion.text().ifEmpty { return null }
      writeAction {
        editor.document.insertString(request.endOffset, text)
        editor.caretModel.moveToOffset(request.endOffset + text.length)
      }
      return text
    }
  }
}
