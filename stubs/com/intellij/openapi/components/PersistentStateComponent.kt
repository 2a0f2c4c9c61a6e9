// Stand-in for the host platform's persisted settings; the store keeps them in memory.
package com.intellij.openapi.components

import java.util.concurrent.atomic.AtomicLong
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

interface PersistentStateComponent<T : Any> {
  fun getState(): T?
  fun loadState(state: T)
  fun noStateLoaded() = Unit
  fun initializeComponent() = Unit
}

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class State(
  val name: String,
  val storages: Array<Storage> = [],
  val category: SettingsCategory = SettingsCategory.OTHER,
  val allowLoadInTests: Boolean = false,
  val reportStatistic: Boolean = false,
)

@Retention(AnnotationRetention.RUNTIME)
annotation class Storage(val value: String = "", val roamingType: RoamingType = RoamingType.DEFAULT)

enum class RoamingType { DEFAULT, LOCAL, DISABLED }

enum class SettingsCategory { TOOLS, SYSTEM, CODE, UI, KEYMAP, PLUGINS, OTHER }

object StoragePathMacros {
  const val WORKSPACE_FILE = "\$WORKSPACE_FILE\$"
  const val CACHE_FILE = "\$CACHE_FILE\$"
}

/** A settings bean whose delegated properties count their modifications. */
abstract class BaseState {
  private val modifications = AtomicLong()

  fun incrementModificationCount() {
    modifications.incrementAndGet()
  }

  fun intIncrementModificationCount() = incrementModificationCount()

  protected fun <T> property(defaultValue: T): ReadWriteProperty<BaseState, T> = StoredProperty(defaultValue)
  protected fun string(defaultValue: String? = null): ReadWriteProperty<BaseState, String?> = StoredProperty(defaultValue)
  protected fun <E : Enum<E>> enum(defaultValue: E): ReadWriteProperty<BaseState, E> = StoredProperty(defaultValue)
  /**
   * Adding to or removing from this list leaves the count alone here, while the host's list-backed
   * property counts those changes too.
   */
  protected fun <T> list(): ReadWriteProperty<BaseState, MutableList<T>> = StoredProperty(mutableListOf())
  protected fun <K, V> map(): ReadWriteProperty<BaseState, MutableMap<K, V>> = StoredProperty(mutableMapOf())

  private class StoredProperty<T>(private var value: T) : ReadWriteProperty<BaseState, T> {
    override fun getValue(thisRef: BaseState, property: KProperty<*>): T = value

    override fun setValue(thisRef: BaseState, property: KProperty<*>, value: T) {
      if (this.value != value) {
        this.value = value
        thisRef.incrementModificationCount()
      }
    }
  }
}

/** Holds a [BaseState] as its state, kept as [SerializablePersistentStateComponent] keeps one. */
abstract class SimplePersistentStateComponent<T : BaseState>(initialState: T) : SerializablePersistentStateComponent<T>(initialState)
