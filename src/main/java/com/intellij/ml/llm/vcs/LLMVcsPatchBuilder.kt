package com.intellij.ml.llm.vcs

import com.github.difflib.DiffUtils
import com.github.difflib.UnifiedDiffUtils
import com.intellij.ml.llm.completion.cloud.privacy.CompletionPrivacyUtils
import com.intellij.ml.llm.privacy.PSString
import com.intellij.ml.llm.privacy.trustedStringBuilders.privacyConst
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.Change
import com.intellij.psi.PsiFile
import java.nio.file.Path

/** Builds the unified diff of changes, paths relative to the project; files kept from the AI service are left out. */
class LLMVcsPatchBuilder(private val project: Project) {
  private val patch = StringBuilder()

  /** [honorExcludedFromCommit] tells that [changes] are the ones the user picked, so none is left out for being unpicked. */
  fun addPatches(changes: List<Change>, honorExcludedFromCommit: Boolean): LLMVcsPatchBuilder = apply {
    for (change in changes) {
      val file = (change.afterRevision ?: change.beforeRevision)?.file ?: continue
      if (file.virtualFile?.let { CompletionPrivacyUtils.isIgnored(PsiFile(it, project)) } == true) continue
      val name = project.basePath?.let { base -> runCatching { Path.of(base).relativize(Path.of(file.path)).toString() }.getOrNull() } ?: file.path
      val before = change.beforeRevision?.content?.lines().orEmpty()
      val after = change.afterRevision?.content?.lines().orEmpty()
      val diff = UnifiedDiffUtils.generateUnifiedDiff("a/$name", "b/$name", before, DiffUtils.diff(before, after), 3)
      diff.forEach { patch.appendLine(it) }
    }
  }

  fun toPSString(): PSString = patch.toString().privacyConst
}
