// Stand-in for the host platform's usage-statistics event data: the recorded values by field name, kept in memory.
package com.intellij.internal.statistic.eventLog

class FeatureUsageData {
  val data: MutableMap<String, Any?> = LinkedHashMap()

  fun addData(key: String, value: Any?): FeatureUsageData = apply { data[key] = value }

  /** Records [version] as major.minor, or "unknown" without one. */
  fun addVersion(version: com.intellij.openapi.util.Version?): FeatureUsageData =
    apply { data["version"] = version?.let { "${it.major}.${it.minor}" } ?: "unknown" }
}
