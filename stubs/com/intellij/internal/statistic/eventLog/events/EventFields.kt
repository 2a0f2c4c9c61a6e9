// Stand-in for the host platform's usage-statistics event fields and event ids.
package com.intellij.internal.statistic.eventLog.events

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.validator.rules.EventContext
import com.intellij.internal.statistic.eventLog.validator.rules.impl.CustomValidationRule
import com.intellij.openapi.project.Project
import kotlin.math.abs
import kotlin.math.roundToLong

abstract class EventField<T> {
  abstract val name: String

  /** The value as it is recorded. */
  open fun recorded(value: T): Any? = value

  infix fun with(data: T): EventPair<T> = EventPair(this, data)
}

abstract class PrimitiveEventField<T> : EventField<T>() {
  open val description: String? get() = null
  open val validationRule: List<String> get() = emptyList()

  /** Writes [value] into [fuData] under this field's name. */
  open fun addData(fuData: com.intellij.internal.statistic.eventLog.FeatureUsageData, value: T) {
    fuData.addData(name, recorded(value))
  }
}

/** A list of objects, each with the values of [fields]. */
class ObjectListEventField(override val name: String, vararg val fields: EventField<*>) : EventField<List<ObjectEventData>>() {
  override fun recorded(value: List<ObjectEventData>): Any? = value.map { data -> data.data.associate { it.recorded() } }
}

class ObjectEventData(val data: List<EventPair<*>>)

class FloatListEventField(override val name: String, val description: String? = null) : EventField<List<Float>>()

open class SimpleField<T>(override val name: String) : PrimitiveEventField<T>()

class EventPair<T>(val field: EventField<T>, val data: T) {
  internal fun recorded(): Pair<String, Any?> = field.name to field.recorded(data)
}

class EnumEventField<T : Enum<*>>(override val name: String, private val transform: (T) -> String) : PrimitiveEventField<T>() {
  constructor(name: String, enumClass: Class<T>, description: String?, transform: (T) -> String) : this(name, transform)

  override fun recorded(value: T): Any? = transform(value)
}

class StringEventField(override val name: String, val allowedValues: List<String>? = null,
                       private val customRule: Class<out CustomValidationRule>? = null) : PrimitiveEventField<String?>() {
  /** A value that the custom rule rejects is recorded as rejected. */
  override fun recorded(value: String?): Any? =
    customRule?.getDeclaredConstructor()?.newInstance()?.recorded(value, EventContext(name, mapOf(name to value))) ?: value
}

/** Rounds to the nearest power of two, keeping the sign, as the statistics scheme records counts. */
private fun roundToPowerOfTwo(value: Long): Long {
  if (value == 0L) return 0
  val a = abs(value)
  val high = java.lang.Long.highestOneBit(a)
  val rounded = if (a - high < high * 2 - a) high else high * 2
  return if (value < 0) -rounded else rounded
}

object EventFields {
  @JvmField val Version: PrimitiveEventField<String> = SimpleField("version")
  @JvmField val PluginInfo: EventField<com.intellij.internal.statistic.utils.PluginInfo> =
    object : SimpleField<com.intellij.internal.statistic.utils.PluginInfo>("plugin") {
      override fun recorded(value: com.intellij.internal.statistic.utils.PluginInfo): Any? = value.id
    }
  @JvmField val DurationMs: PrimitiveEventField<Long> = SimpleField("duration_ms")
  @JvmField val Count: PrimitiveEventField<Int> = SimpleField("count")
  @JvmField val Size: PrimitiveEventField<Int> = SimpleField("size")

  @JvmStatic fun Boolean(name: String): PrimitiveEventField<Boolean> = SimpleField(name)
  @JvmStatic fun Int(name: String): PrimitiveEventField<Int> = SimpleField(name)
  @JvmStatic fun Long(name: String): LongEventField = LongEventField(name)
  @JvmStatic fun Double(name: String): PrimitiveEventField<Double> = SimpleField(name)
  @JvmStatic fun Float(name: String): PrimitiveEventField<Float> = SimpleField(name)

  @JvmStatic fun RoundedInt(name: String): PrimitiveEventField<Int> = object : SimpleField<Int>(name) {
    override fun recorded(value: Int): Any? = roundToPowerOfTwo(value.toLong()).toInt()
  }

  @JvmStatic fun RoundedLong(name: String): RoundedLongEventField = RoundedLongEventField(name)

  @JvmStatic fun StringValidatedByCustomRule(name: String, rule: Class<out CustomValidationRule>): StringEventField =
    StringEventField(name, customRule = rule)

  @JvmField val defaultEnumTransform: (Enum<*>) -> String = { it.toString() }
  @JvmField val InputEvent: EventField<FusInputEvent?> = SimpleField("input_event")
  @JvmField val AnonymizedId: EventField<String?> = object : SimpleField<String?>("anonymized_id") {
    override fun recorded(value: String?): Any? = value?.hashCode()?.toString()
  }
  @JvmField val Enabled: EventField<Boolean> = SimpleField("enabled")

  @JvmStatic fun String(name: String, allowedValues: List<String>): StringEventField = StringEventField(name, allowedValues)

  @JvmStatic fun StringValidatedByCustomRule(name: String, customRuleId: String): StringEventField = StringEventField(name)

  inline fun <reified T : CustomValidationRule> StringValidatedByCustomRule(name: String): StringEventField =
    StringEventField(name, customRule = T::class.java)

  @JvmStatic fun StringValidatedByRegexpReference(name: String, regexpRef: String): StringEventField = StringEventField(name)
  @JvmStatic fun StringValidatedByRegexpReference(name: String, regexpRef: String, description: String?): StringEventField = StringEventField(name)

  inline fun <reified T : Enum<*>> Enum(name: String, noinline transform: (T) -> String = { it.name }): EnumEventField<T> =
    EnumEventField(name, transform)

  @JvmStatic fun <T : Enum<*>> Enum(name: String, enumClass: Class<T>, transform: (T) -> String = { it.name }): EnumEventField<T> =
    EnumEventField(name, transform)

  @JvmStatic fun Class(name: String): PrimitiveEventField<Class<*>?> = object : SimpleField<Class<*>?>(name) {
    override fun recorded(value: Class<*>?): Any? = value?.name
  }

  @JvmStatic fun StringList(name: String, allowedValues: List<String>): EventField<List<String>> = SimpleField(name)

  @JvmStatic fun Boolean(name: String, description: String?): PrimitiveEventField<Boolean> = SimpleField(name)
  @JvmStatic fun Int(name: String, description: String?): PrimitiveEventField<Int> = SimpleField(name)
  @JvmStatic fun Long(name: String, description: String?): PrimitiveEventField<Long> = SimpleField(name)
  @JvmStatic fun Double(name: String, description: String?): PrimitiveEventField<Double> = SimpleField(name)
  @JvmStatic fun String(name: String, allowedValues: List<String>, description: String?): StringEventField = StringEventField(name, allowedValues)
  @JvmStatic fun IntList(name: String, description: String?): EventField<List<Int>> = SimpleField(name)

  inline fun <reified T : Enum<*>> Enum(name: String, description: String?): EnumEventField<T> = EnumEventField(name) { it.name }

  @JvmStatic fun ClassList(name: String, description: String?): EventField<List<Class<*>>> = object : SimpleField<List<Class<*>>>(name) {
    override fun recorded(value: List<Class<*>>): Any? = value.map { it.name }
  }

  /** Each value is recorded as the rule accepts or rejects it. */
  @JvmStatic fun StringListValidatedByCustomRule(name: String, rule: Class<out CustomValidationRule>, description: String?): EventField<List<String>> =
    object : SimpleField<List<String>>(name) {
      override fun recorded(value: List<String>): Any? = value.map { rule.getDeclaredConstructor().newInstance().recorded(it, EventContext(name, mapOf(name to it))) }
    }

  @JvmStatic fun Language(name: String, description: String?): EventField<com.intellij.lang.Language?> = object : SimpleField<com.intellij.lang.Language?>(name) {
    override fun recorded(value: com.intellij.lang.Language?): Any? = value?.id
  }

  @JvmField val Project: EventField<Project?> = object : SimpleField<Project?>("project") {
    override fun recorded(value: Project?): Any? = value?.locationHash
  }
}

open class EventId(private val group: EventLogGroup, val eventId: String) {
  /**
   * The project is dropped and no project data goes into the event, unlike the platform, which
   * adds the project's data to what it logs.
   */
  @JvmOverloads
  fun log(project: Project? = null) = group.record(eventId, emptyMap())

  internal fun record(data: Map<String, Any?>) = group.record(eventId, data)
}

class EventId1<T>(group: EventLogGroup, eventId: String, private val field1: EventField<in T>) : EventId(group, eventId) {
  fun log(value1: T) = record(mapOf(field1.name to field1.recorded(value1)))
  /**
   * Drops the project as EventId.log does, so it records the same data as log(value1).
   */
  fun log(project: Project?, value1: T) = log(value1)
}

class EventId2<T1, T2>(group: EventLogGroup, eventId: String, private val field1: EventField<in T1>, private val field2: EventField<in T2>)
  : EventId(group, eventId) {
  fun log(value1: T1, value2: T2) = record(mapOf(field1.name to field1.recorded(value1), field2.name to field2.recorded(value2)))
  fun log(project: Project?, value1: T1, value2: T2) = log(value1, value2)
}

class EventId3<T1, T2, T3>(group: EventLogGroup, eventId: String, private val field1: EventField<in T1>, private val field2: EventField<in T2>,
                           private val field3: EventField<in T3>) : EventId(group, eventId) {
  fun log(value1: T1, value2: T2, value3: T3) =
    record(mapOf(field1.name to field1.recorded(value1), field2.name to field2.recorded(value2), field3.name to field3.recorded(value3)))

  fun log(project: Project?, value1: T1, value2: T2, value3: T3) = log(value1, value2, value3)
}

class VarargEventId(group: EventLogGroup, eventId: String, val fields: List<EventField<*>>) : EventId(group, eventId) {
  fun log(vararg pairs: EventPair<*>) = log(pairs.toList())
  fun log(project: Project?, vararg pairs: EventPair<*>) = log(pairs.toList())
  fun log(project: Project?, pairs: List<EventPair<*>>) = log(pairs)

  fun log(pairs: List<EventPair<*>>) {
    pairs.forEach { require(it.field in fields) { "Field ${it.field.name} is not registered in event $eventId" } }
    record(pairs.associate { it.recorded() })
  }
}

class LongEventField(name: String) : SimpleField<Long>(name)

class RoundedLongEventField(name: String) : SimpleField<Long>(name) {
  override fun recorded(value: Long): Any? = roundToPowerOfTwo(value)
}

/** The input that ran an action: its kind and place. */
class FusInputEvent(val inputEvent: java.awt.event.InputEvent?, val place: String?) {
  companion object {
    @JvmStatic
    fun from(e: com.intellij.openapi.actionSystem.AnActionEvent): FusInputEvent? = FusInputEvent(e.inputEvent, e.place)
  }
}
