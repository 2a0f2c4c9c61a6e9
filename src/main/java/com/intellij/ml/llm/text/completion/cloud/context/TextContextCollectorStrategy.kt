package com.intellij.ml.llm.text.completion.cloud.context

import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.context.mainEditor.CloudContextItem
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector
import com.intellij.ml.llm.completion.cloud.context.mainEditor.RecentlyViewedContextCollector

/** The context of plain text files: the file alone, or with the recently viewed files. */
enum class TextContextCollectorStrategy(override val id: String, private val delegate: ContextCollector) : ContextCollector {
  /**
   * File adds no context beyond the file itself.
   */
  File("TextFile", ContextCollector.EMPTY),
  Recent("TextRecent", RecentlyViewedContextCollector);

  /**
   * Each strategy only forwards to its collector; [id] is the name it goes by.
   */
  override suspend fun collect(request: CloudCompletionRequest): List<CloudContextItem> = delegate.collect(request)
}
