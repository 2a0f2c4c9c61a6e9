package com.intellij.ml.llm.completion.cloud.privacy

import com.intellij.psi.PsiFile
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path

/** Files the user keeps from the AI service, by the glob patterns of the project's .aiignore file. */
object CompletionPrivacyUtils {
  fun isIgnored(file: PsiFile): Boolean {
    // No project base path or no .aiignore file means nothing is ignored.
    val base = file.project.basePath?.let { Path.of(it) } ?: return false
    val ignore = base.resolve(".aiignore")
    if (!Files.isRegularFile(ignore)) return false
    // A path that cannot be made relative to the base is never ignored.
    val relative = runCatching { base.relativize(Path.of(file.virtualFile.path)) }.getOrNull() ?: return false
    // Blank lines and # lines are skipped; "*.env" matches only top-level files, as * stops at a
    // separator.
    return Files.readAllLines(ignore).map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
      .any { FileSystems.getDefault().getPathMatcher("glob:$it").matches(relative) }
  }
}
