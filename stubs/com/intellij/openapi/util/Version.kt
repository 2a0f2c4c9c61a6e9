// Stand-in for the host platform's version numbers: major.minor.bugfix, compared in that order.
package com.intellij.openapi.util

data class Version(val major: Int, val minor: Int, val bugfix: Int) : Comparable<Version> {
  override fun compareTo(other: Version): Int = compareValuesBy(this, other, Version::major, Version::minor, Version::bugfix)

  override fun toString(): String = "$major.$minor.$bugfix"

  companion object {
    /** Reads "1.2.3", "1.2" or "1"; null when the text is no version. */
    @JvmStatic
    fun parseVersion(text: String): Version? {
      val parts = text.trim().split('.').map { it.toIntOrNull() ?: return null }
      if (parts.isEmpty() || parts.size > 3) return null
      return Version(parts[0], parts.getOrElse(1) { 0 }, parts.getOrElse(2) { 0 })
    }
  }
}
