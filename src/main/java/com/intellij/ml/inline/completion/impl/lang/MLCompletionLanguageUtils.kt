package com.intellij.ml.inline.completion.impl.lang

import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.lang.Language
import com.intellij.openapi.editor.Editor

/** The editor of the language at the caret: the injected one when the request has it, else the request's editor. */
fun InlineCompletionRequest.getInjectedEditorOrEditor(): Editor = injectedEditor ?: editor

/**
 * Injected languages are ignored: a fragment injected into a string reports the host file's
 * language.
 */
object MLCompletionLanguageUtils {
  /** The language at the caret: here, the file's language. */
  fun getMostAccurateLanguage(request: InlineCompletionRequest): Language = request.file.language
}
