package com.intellij.ml.llm.completion.cloud.kit.universal

import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.openapi.components.Service

/** Tells the files of the languages the completion model knows, by extension. */
@Service(Service.Level.APP)
class MellumRouting {
  /**
   * Lower case and without the dot, since lookups lowercase the extension first.
   */
  private val knownExtensions = setOf("kt", "kts", "java", "py", "js", "jsx", "ts", "tsx", "go", "rs", "c", "h", "cpp", "hpp", "cs", "php",
                                      "rb", "scala", "swift", "tf")

  /**
   * A null extension is never known; case is ignored, so "PY" is known as "py".
   */
  fun isLanguageKnown(request: CloudCompletionRequest): Boolean = request.fileExtension?.lowercase() in knownExtensions

  /** Web languages go to the web variant of the completion model's task. */
  fun isLanguageSupportedByMellumWeb(extension: String): Boolean = extension.lowercase() in setOf("js", "jsx", "ts", "tsx", "mjs", "cjs")
}
