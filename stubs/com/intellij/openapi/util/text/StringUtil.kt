// Stand-in for the host platform's string helpers.
package com.intellij.openapi.util.text

object StringUtil {
  @JvmStatic
  fun isNotEmpty(text: String?): Boolean = !text.isNullOrEmpty()

  /** Doubles each '_' and '&' so that a menu shows them instead of taking them as mnemonics. */
  @JvmStatic
  fun escapeXmlEntities(text: String): String =
    text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")

  @JvmStatic
  fun escapeMnemonics(text: String): String = text.replace("_", "__").replace("&", "&&")

  /** 1023 -> "1023 B", 1536 -> "1.5 kB", 10485760 -> "10 MB". */
  @JvmStatic
  fun formatFileSize(size: Long): String {
    if (size < 1024) return "$size B"
    val units = listOf("kB", "MB", "GB", "TB")
    var value = size.toDouble() / 1024
    var unit = 0
    while (value >= 1024 && unit < units.size - 1) {
      value /= 1024
      unit++
    }
    return java.text.DecimalFormat("0.##", java.text.DecimalFormatSymbols(java.util.Locale.ROOT)).format(value) + " " + units[unit]
  }

  /** 90061001 -> "1 d 1 h 1 m 1 s 1 ms". */
  @JvmStatic
  fun formatDuration(millis: Long): String {
    val parts = listOf(86_400_000L to "d", 3_600_000L to "h", 60_000L to "m", 1_000L to "s", 1L to "ms")
    var rest = millis
    val result = mutableListOf<String>()
    for ((size, unit) in parts) {
      if (rest >= size) {
        result.add("${rest / size} $unit")
        rest %= size
      }
    }
    return if (result.isEmpty()) "0 ms" else result.joinToString(" ")
  }
}
