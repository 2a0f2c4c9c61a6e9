package com.intellij.indexing.shared.download

/**
 * What one finished download brought in, for the "downloaded" notification.
 */
data class SharedIndexDownloadInfo(
  val suggestions: List<SharedIndexSuggestion>,
  val downloadSize: Long,
  val downloadTimeMillis: Long,
)

/**
 * Empty input gives 0; the sizes are summed as Long, not truncated to Int.
 */
internal inline fun <T> Iterable<T>.sumByLong(selector: T.() -> Long): Long {
  var sum = 0L
  for (element in this) {
    sum += element.selector()
  }
  return sum
}
