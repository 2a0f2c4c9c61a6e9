// Stand-in for the host platform's usage collectors.
package com.intellij.internal.statistic.service.fus.collectors

import com.intellij.internal.statistic.eventLog.EventLogGroup

abstract class FeatureUsagesCollector {
  abstract fun getGroup(): EventLogGroup?
}

abstract class CounterUsagesCollector : FeatureUsagesCollector()
