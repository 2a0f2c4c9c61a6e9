// Stand-in for the host platform's string helpers.
package com.intellij.util.text

/** Null for a null or empty text, and for a blank one when [nullizeSpaces]. */
fun String?.nullize(nullizeSpaces: Boolean = false): String? = if (this == null || isEmpty() || (nullizeSpaces && isBlank())) null else this
