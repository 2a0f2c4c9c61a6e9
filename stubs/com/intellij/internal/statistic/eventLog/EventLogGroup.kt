// Stand-in for the host platform's usage-statistics event log: nothing is sent; logged events are kept in memory.
package com.intellij.internal.statistic.eventLog

import com.intellij.internal.statistic.eventLog.events.EventField
import com.intellij.internal.statistic.eventLog.events.EventId
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.eventLog.events.EventId2
import com.intellij.internal.statistic.eventLog.events.EventId3
import com.intellij.internal.statistic.eventLog.events.VarargEventId
import java.util.concurrent.CopyOnWriteArrayList

class EventLogGroup @JvmOverloads constructor(val id: String, val version: Int, val recorder: String = "FUS", val description: String? = null) {
  /** One logged event with its field values by name. */
  data class LoggedEvent(val groupId: String, val eventId: String, val data: Map<String, Any?>)

  fun registerEvent(eventId: String, description: String? = null): EventId = EventId(this, eventId)

  fun <T> registerEvent(eventId: String, field1: EventField<in T>, description: String? = null): EventId1<T> = EventId1(this, eventId, field1)

  fun <T1, T2> registerEvent(eventId: String, field1: EventField<in T1>, field2: EventField<in T2>, description: String? = null): EventId2<T1, T2> =
    EventId2(this, eventId, field1, field2)

  fun <T1, T2, T3> registerEvent(eventId: String, field1: EventField<in T1>, field2: EventField<in T2>, field3: EventField<in T3>,
                                 description: String? = null): EventId3<T1, T2, T3> = EventId3(this, eventId, field1, field2, field3)

  fun registerVarargEvent(eventId: String, vararg fields: EventField<*>): VarargEventId = VarargEventId(this, eventId, fields.toList())

  fun registerVarargEvent(eventId: String, description: String?, vararg fields: EventField<*>): VarargEventId =
    VarargEventId(this, eventId, fields.toList())

  /**
   * The event is kept in the in-memory list below, unlike the platform, which hands it to the
   * usage-statistics logger and keeps no such list.
   */
  internal fun record(eventId: String, data: Map<String, Any?>) {
    events.add(LoggedEvent(id, eventId, data))
  }

  companion object {
    /** Every event logged in this process, oldest first. */
    @JvmField
    val events: MutableList<LoggedEvent> = CopyOnWriteArrayList()
  }
}
