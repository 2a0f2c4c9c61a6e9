package com.intellij.ml.llm.grazie.util

import ai.grazie.gen.tasks.code.complete.mellum.CodeCompleteMellumTaskParams

/** The completion model's parameters of a web-language file, for the web variant of the task. */
class CloudCompletionMellumParamsForJSOnlyAndOnlyWhileWeDoNotUpdateLibrariesNetworkImpl private constructor(val params: CodeCompleteMellumTaskParams) {
  companion object {
    /**
     * The only way to make one, as the constructor is private; the params are held as given.
     */
    fun of(params: CodeCompleteMellumTaskParams) = CloudCompletionMellumParamsForJSOnlyAndOnlyWhileWeDoNotUpdateLibrariesNetworkImpl(params)
  }
}
