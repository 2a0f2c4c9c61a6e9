// Part of the host stand-in's launcher: lazily created services, declared listeners and the message bus.
package com.intellij.launcher

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.MessageBusImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.util.concurrent.ConcurrentHashMap

abstract class HostComponentManager(
  internal val plugin: PluginXml,
  private val level: Service.Level,
  parentBus: MessageBusImpl?,
  private val listenerEntries: List<XmlEntry>,
) : UserDataHolderBase(), ComponentManager {
  private val services = ConcurrentHashMap<Class<*>, Any>()
  private val listeners = ConcurrentHashMap<XmlEntry, Any>()
  private val serviceTag = if (level == Service.Level.APP) "applicationService" else "projectService"
  private val declaredServices: Map<String, String> = plugin.extensions("com.intellij.$serviceTag").associate {
    (it["serviceInterface"] ?: it["serviceImplementation"]!!) to (it["serviceImplementation"] ?: it["serviceInterface"]!!)
  }

  private val bus: MessageBusImpl = MessageBusImpl(parentBus) { declaredListeners(it) }
  private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  @Volatile
  private var disposed: Boolean = false

  final override fun getMessageBus(): MessageBusImpl = bus
  final override fun getCoroutineScope(): CoroutineScope = scope
  final override fun isDisposed(): Boolean = disposed

  /** A scope of its own for one service, cancelled with this manager's scope: cancelling its children spares the others. */
  protected fun childScope(): CoroutineScope =
    CoroutineScope(coroutineScope.coroutineContext + SupervisorJob(coroutineScope.coroutineContext[kotlinx.coroutines.Job]))

  /** The arguments that a service or extension constructor may ask for, by type. */
  protected abstract fun constructorArgument(type: Class<*>): Any?

  /** Registers a service instance that the host itself provides. */
  fun <T : Any> registerService(serviceClass: Class<T>, instance: T) {
    services[serviceClass] = instance
  }

  override fun <T : Any> getServiceIfCreated(serviceClass: Class<T>): T? = serviceClass.cast(services[serviceClass])

  override fun <T : Any> getService(serviceClass: Class<T>): T? {
    services[serviceClass]?.let { return serviceClass.cast(it) }
    val implName = declaredServices[serviceClass.name]
                   ?: serviceClass.getAnnotation(Service::class.java)?.takeIf { level in it.value }?.let { serviceClass.name }
                   ?: return null
    synchronized(this) {
      services[serviceClass]?.let { return serviceClass.cast(it) }
      val instance = instantiate(Class.forName(implName, true, serviceClass.classLoader))
      if (instance is PersistentStateComponent<*>) HostStateStore.load(instance)
      services[serviceClass] = instance
      return serviceClass.cast(instance)
    }
  }

  /** Creates [cls] with the first constructor whose parameters this manager can give. */
  fun instantiate(cls: Class<*>): Any {
    cls.kotlin.objectInstance?.let { return it }
    val constructors = cls.declaredConstructors.sortedByDescending { it.parameterCount }
    for (constructor in constructors) {
      val args = constructor.parameterTypes.map { constructorArgument(it) }
      if (args.any { it == null }) continue
      constructor.isAccessible = true
      return constructor.newInstance(*args.toTypedArray())
    }
    error("No constructor of ${cls.name} can be called by the host")
  }

  private fun declaredListeners(listenerClass: Class<*>): List<Any> =
    listenerEntries.filter { it["topic"] == listenerClass.name }.map { entry ->
      listeners.computeIfAbsent(entry) { instantiate(Class.forName(entry["class"], true, javaClass.classLoader)) }
    }

  fun saveSettings() {
    services.values.filterIsInstance<PersistentStateComponent<*>>().forEach { HostStateStore.save(it) }
  }

  override fun dispose() {
    saveSettings()
    disposed = true
    services.values.filterIsInstance<com.intellij.openapi.Disposable>().forEach { Disposer.dispose(it) }
    coroutineScope.cancel()
    messageBus.dispose()
  }
}

/** The settings store: states are kept in memory, by storage file and component name. */
object HostStateStore {
  private val files = ConcurrentHashMap<String, MutableMap<String, Any>>()

  private fun key(component: PersistentStateComponent<*>): Pair<String, String>? {
    val state = component.javaClass.getAnnotation(com.intellij.openapi.components.State::class.java) ?: return null
    return (state.storages.firstOrNull()?.value ?: "other.xml") to state.name
  }

  /** The states stored in [fileName], by component name. */
  fun stored(fileName: String): Map<String, Any> = files[fileName].orEmpty()

  fun save(component: PersistentStateComponent<*>) {
    val (file, name) = key(component) ?: return
    val state = component.getState() ?: return
    // The state object itself is kept here, not serialized to XML as the platform's settings store
    // does, so later changes to that object show in the store, and nothing is kept once the
    // process exits.
    files.getOrPut(file) { ConcurrentHashMap() }[name] = state
  }

  @Suppress("UNCHECKED_CAST")
  fun load(component: PersistentStateComponent<*>) {
    val (file, name) = key(component) ?: return component.initializeComponent()
    val state = files[file]?.get(name)
    // loadState receives the very object that save stored, while the platform passes a fresh
    // object read back from the stored XML.
    if (state != null) (component as PersistentStateComponent<Any>).loadState(state) else component.noStateLoaded()
    component.initializeComponent()
  }
}
