// Stand-in for the host platform's run-configuration usage statistics: no-op.
package com.intellij.execution.impl.statistics

object RunConfigurationTypeUsagesCollector {
  @JvmField
  val ID_FIELD: com.intellij.internal.statistic.eventLog.events.StringEventField =
    com.intellij.internal.statistic.eventLog.events.StringEventField("id")

  /**
   * Ignores the factory and always reports "third.party".
   */
  @JvmStatic
  fun toReportedId(configurationFactory: Any): String = "third.party"
}
