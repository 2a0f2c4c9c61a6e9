// Stand-in for the host platform's message bus implementation: synchronous delivery to subscribers.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/**
 * [declaredListeners] gives the listeners that plugin.xml declares for a topic's listener class.
 */
class MessageBusImpl(
  private val parent: MessageBusImpl?,
  private val declaredListeners: (Class<*>) -> List<Any> = { emptyList() },
) : MessageBus {
  private val connections = CopyOnWriteArrayList<ConnectionImpl>()
  private val children = CopyOnWriteArrayList<MessageBusImpl>()

  init {
    parent?.children?.add(this)
  }

  override fun <L : Any> syncPublisher(topic: Topic<L>): L {
    val cls = topic.listenerClass
    return cls.cast(Proxy.newProxyInstance(cls.classLoader, arrayOf(cls)) { proxy, method, args ->
      when (method.name) {
        "equals" -> proxy === args?.get(0)
        "hashCode" -> System.identityHashCode(proxy)
        "toString" -> "Publisher($topic)"
        else -> {
          // The first handler that throws ends delivery here, so later handlers miss the message;
          // the platform delivers to the rest and rethrows afterwards.
          for (handler in handlers(topic)) {
            try {
              method.invoke(handler, *(args ?: emptyArray()))
            }
            catch (e: InvocationTargetException) {
              throw e.targetException
            }
          }
          null
        }
      }
    })
  }

  private fun handlers(topic: Topic<*>): List<Any> {
    val result = ArrayList<Any>(declaredListeners(topic.listenerClass))
    connections.forEach { result.addAll(it.handlers(topic)) }
    // Only TO_CHILDREN reaches child buses here; TO_PARENT and TO_DIRECT_CHILDREN act like NONE,
    // unlike the platform, which sends them to parents and to direct children.
    if (topic.broadcastDirection == Topic.BroadcastDirection.TO_CHILDREN) {
      children.forEach { result.addAll(it.handlers(topic)) }
    }
    return result
  }

  override fun connect(): MessageBusConnection = ConnectionImpl().also { connections.add(it) }

  override fun connect(parentDisposable: Disposable): MessageBusConnection =
    connect().also { Disposer.register(parentDisposable, it) }

  override fun connect(scope: CoroutineScope): MessageBusConnection =
    connect().also { c -> scope.coroutineContext[Job]?.invokeOnCompletion { c.disconnect() } }

  fun dispose() {
    connections.clear()
    parent?.children?.remove(this)
  }

  private inner class ConnectionImpl : MessageBusConnection {
    private val subscriptions = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

    fun handlers(topic: Topic<*>): List<Any> = subscriptions.filter { it.first == topic }.map { it.second }

    override fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
      subscriptions.add(topic to handler)
    }

    override fun disconnect() {
      connections.remove(this)
    }

    override fun dispose() = disconnect()
  }
}
