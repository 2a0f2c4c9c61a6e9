package com.intellij.fullLine.vcs

import com.intellij.lang.Language
import com.intellij.ml.inline.completion.impl.kit.MLCompletionEnclosuresSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.psi.PsiElement

/** The language of commit messages, which no file type has. */
object CommitMessageFakeLanguage : Language("CommitMessage", "Commit Message")

/** A commit message is prose: nothing in it is a comment. */
class CommitMessagesStringLiteralSupporter : MLCompletionStringLiteralSupporter {
  /**
   * Always false, so no offset in a commit message is ever treated as being inside a comment.
   */
  override fun isComment(element: PsiElement, offset: Int): Boolean = false
}

/** A commit message closes nothing: a proposal is followed by the rest of the line as it is. */
class CommitMessagesEnclosuresSupporter : MLCompletionEnclosuresSupporter {
  /**
   * Nothing is added after the suggestion except the existing line suffix.
   */
  override fun getSuffix(suggestion: String, lineSuffix: String): String = lineSuffix
}
