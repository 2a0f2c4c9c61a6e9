// Stand-in for the host platform's localized list and duration formatting.
package com.intellij.ide.nls

object NlsMessages {
  /** A duration in ms as hours, minutes, seconds and ms, e.g. "1 m 2 s 5 ms". */
  @JvmStatic
  fun formatDuration(millis: Long): String = com.intellij.openapi.util.text.StringUtil.formatDuration(millis)

  @JvmStatic
  fun formatAndList(items: Collection<String>): String = when (items.size) {
    0 -> ""
    1 -> items.first()
    else -> items.toList().dropLast(1).joinToString(", ") + " and " + items.last()
  }

  /** Rounds to the largest unit: 1 500 ms is "1 second", 95 000 ms is "1 minute". */
  @JvmStatic
  fun formatDurationApproximate(millis: Long): String {
    val units = listOf(86_400_000L to "day", 3_600_000L to "hour", 60_000L to "minute", 1_000L to "second")
    for ((size, name) in units) {
      if (millis >= size) {
        val count = millis / size
        return "$count $name" + if (count == 1L) "" else "s"
      }
    }
    return "$millis ms"
  }
}
