// Stand-in for the host platform's event dispatcher: a proxy of a listener interface that calls every added listener.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.EventListener
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The multicaster forwards every interface call to each listener and answers equals, hashCode and
 * toString itself; a listener's exception is rethrown unwrapped, so later listeners are skipped.
 */
class EventDispatcher<T : EventListener> private constructor(listenerClass: Class<T>) {
  private val listeners = CopyOnWriteArrayList<T>()

  @Suppress("UNCHECKED_CAST")
  val multicaster: T = Proxy.newProxyInstance(listenerClass.classLoader, arrayOf(listenerClass)) { proxy, method, args ->
    when (method.name) {
      "equals" -> proxy === args?.get(0)
      "hashCode" -> System.identityHashCode(proxy)
      "toString" -> "Multicaster of ${listenerClass.name}"
      else -> {
        for (listener in listeners) {
          try {
            method.invoke(listener, *(args ?: emptyArray()))
          }
          catch (e: InvocationTargetException) {
            throw e.targetException
          }
        }
        null
      }
    }
  } as T

  fun addListener(listener: T) {
    listeners.add(listener)
  }

  /** Adds [listener] until [parentDisposable] is disposed. */
  fun addListener(listener: T, parentDisposable: Disposable) {
    listeners.add(listener)
    Disposer.register(parentDisposable) { listeners.remove(listener) }
  }

  fun hasListeners(): Boolean = listeners.isNotEmpty()

  companion object {
    @JvmStatic
    fun <T : EventListener> create(listenerClass: Class<T>): EventDispatcher<T> = EventDispatcher(listenerClass)
  }
}
