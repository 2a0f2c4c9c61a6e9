// Stand-in for the host platform's version numbers: major.minor.bugfix, compared in that order.
package com.intellij.openapi.util

data class Version(val major: Int, val minor: Int, val bugfix: Int) : Comparable<Version> {
  override fun compareTo(other: Version): Int = compareValuesBy(this, other, Version::major, Version::minor, Version::bugfix)

  override fun toString(): String = "$major.$minor.$bugfix"
}
