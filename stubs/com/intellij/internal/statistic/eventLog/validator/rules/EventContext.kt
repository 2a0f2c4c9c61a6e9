// Stand-in for the host platform's usage-log validation context: the event and its data.
package com.intellij.internal.statistic.eventLog.validator.rules

class EventContext(val eventId: String, val eventData: Map<String, Any?>)
