// Stand-in for the host platform's persisted settings held as one immutable state object, swapped on each change.
package com.intellij.openapi.components

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.FIELD)
annotation class ReportValue

abstract class SerializablePersistentStateComponent<T : Any>(initialState: T) : PersistentStateComponent<T> {
  @Volatile
  private var myState: T = initialState

  val state: T
    @JvmName("state") get() = myState

  override fun getState(): T = myState

  override fun loadState(state: T) {
    myState = state
  }

  /** Replaces the state with what [updateFunction] makes of it. */
  protected fun updateState(updateFunction: (T) -> T): T = synchronized(this) { updateFunction(myState).also { myState = it } }
}
