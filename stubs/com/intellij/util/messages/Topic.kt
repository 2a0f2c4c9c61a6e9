// Stand-in for the host platform's message bus: topics, buses and connections that deliver for real.
package com.intellij.util.messages

import com.intellij.openapi.Disposable

class Topic<L : Any> @JvmOverloads constructor(
  val displayName: String,
  val listenerClass: Class<L>,
  val broadcastDirection: BroadcastDirection = BroadcastDirection.TO_CHILDREN,
) {
  constructor(listenerClass: Class<L>, broadcastDirection: BroadcastDirection = BroadcastDirection.TO_CHILDREN)
    : this(listenerClass.simpleName, listenerClass, broadcastDirection)

  enum class BroadcastDirection { TO_CHILDREN, NONE, TO_PARENT, TO_DIRECT_CHILDREN }

  @Retention(AnnotationRetention.RUNTIME)
  annotation class AppLevel

  @Retention(AnnotationRetention.RUNTIME)
  annotation class ProjectLevel

  override fun toString(): String = displayName

  companion object {
    @JvmStatic
    fun <L : Any> create(displayName: String, listenerClass: Class<L>): Topic<L> = Topic(displayName, listenerClass)
  }
}

interface MessageBus {
  fun <L : Any> syncPublisher(topic: Topic<L>): L
  fun connect(): MessageBusConnection
  fun connect(parentDisposable: Disposable): MessageBusConnection
  fun connect(scope: kotlinx.coroutines.CoroutineScope): MessageBusConnection
}

interface SimpleMessageBusConnection {
  fun <L : Any> subscribe(topic: Topic<L>, handler: L)
  fun disconnect()
}

interface MessageBusConnection : SimpleMessageBusConnection, Disposable {
}
