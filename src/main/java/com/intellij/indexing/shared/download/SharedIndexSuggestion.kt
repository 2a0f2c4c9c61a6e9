package com.intellij.indexing.shared.download

import com.intellij.indexing.shared.message.SharedIndexesBundle
import org.jetbrains.annotations.Nls

/**
 * A shared index offered for download: its kind (`project`, `jdk`, ...), where it comes from and its name.
 */
data class SharedIndexSuggestion(
  val kind: String,
  val url: String,
  @Nls val presentableName: String,
) {
  /**
   * Suggestions with the same kind and url share one key, whatever their presentableName.
   */
  fun toKey(): IndexDownloadConsentDecisionKey = IndexDownloadConsentDecisionKey(kind, url)

  val sharedIndexDownloadedPresentableText: @Nls String
    get() = SharedIndexesBundle.message("suggestion.downloaded.text", presentableName, sharedIndexConsentNotificationKindPresentableText)

  /**
   * Only project and jdk have translated names; any other kind is shown as its raw id.
   */
  val sharedIndexConsentNotificationKindPresentableText: @Nls String
    get() = when (kind) {
      "project", "jdk" -> SharedIndexesBundle.message("suggestion.kind.$kind")
      else -> kind
    }
}
