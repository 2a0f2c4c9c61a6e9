package com.intellij.ml.llm.privacy.extensions

import com.intellij.ml.llm.completion.cloud.privacy.CompletionPrivacyUtils
import com.intellij.ml.llm.privacy.PSString
import com.intellij.ml.llm.privacy.trustedStringBuilders.privacyConst
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.vcs.log.VcsCommitMetadata

/** A document's text that may be sent: empty when the document's file is kept from the AI service. */
class PrivacySafeDocument(val text: PSString)

fun Document.privacySafe(project: Project): PrivacySafeDocument {
  val file = FileDocumentManager.getInstance().getFile(this)
  /**
   * A document with no file is never treated as ignored.
   */
  val ignored = file != null && CompletionPrivacyUtils.isIgnored(PsiFile(file, project))
  /**
   * An ignored file gives an empty text, not null, so callers need no null check.
   */
  return PrivacySafeDocument((if (ignored) "" else text).privacyConst)
}

/** A commit's message, which the user wrote for others to read. */
class PrivacySafeCommit(val fullMessage: PSString)

/**
 * Never null despite the nullable type; the whole message is taken.
 */
val VcsCommitMetadata.privacySafe: PrivacySafeCommit? get() = PrivacySafeCommit(fullMessage.privacyConst)
