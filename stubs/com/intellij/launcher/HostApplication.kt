// Part of the host stand-in's launcher: the application, with threading, extensions and registry keys from plugin.xml.
package com.intellij.launcher

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.extensions.ExtensionsArea
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.ThrowableComputable
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.util.registry.Registry
import kotlinx.coroutines.CoroutineScope
import java.awt.GraphicsEnvironment
import java.nio.file.Path
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.locks.ReentrantReadWriteLock
import javax.swing.SwingUtilities
import kotlin.concurrent.read
import kotlin.concurrent.write

class HostApplication(plugin: PluginXml) : HostComponentManager(plugin, Service.Level.APP, null, plugin.applicationListeners),
  Application, ExtensionsArea {
  private val lock = ReentrantReadWriteLock()
  private val extensionCache = ConcurrentHashMap<String, List<Any>>()
  val pool: ExecutorService = Executors.newCachedThreadPool { Thread(it, "Host pooled thread").apply { isDaemon = true } }
  val projects = ConcurrentHashMap<Path, HostProject>()

  override val isDispatchThread: Boolean get() = SwingUtilities.isEventDispatchThread()
  /**
   * Fixed false here, unlike the platform, where it is true while tests run; isInternal and isEAP
   * below are likewise fixed false, where the platform takes them from its build and settings.
   */
  override val isUnitTestMode: Boolean get() = false
  override val isHeadlessEnvironment: Boolean get() = GraphicsEnvironment.isHeadless()
  override val isInternal: Boolean get() = false
  override val isEAP: Boolean get() = false

  init {
    plugin.extensions("com.intellij.registryKey").forEach { Registry.addKey(it["key"]!!, it["defaultValue"] ?: "") }
    plugin.extensions("com.intellij.advancedSetting").forEach { AdvancedSettings.register(it["id"]!!, it["default"] == "true") }
    registerService(ProjectManager::class.java, object : ProjectManager() {
      override val openProjects: Array<Project> get() = projects.values.toTypedArray()
      override val defaultProject: Project get() = openProject(Path.of("").toAbsolutePath())
    })
    registerService(com.intellij.openapi.actionSystem.ActionManager::class.java, HostActionManager(this))
    registerService(com.intellij.notification.NotificationGroupManager::class.java, HostNotificationGroupManager(plugin))
    registerService(com.intellij.openapi.progress.ProgressManager::class.java, HostProgressManager())
    ApplicationManager.setApplication(this)
  }

  override fun constructorArgument(type: Class<*>): Any? = when (type) {
    CoroutineScope::class.java -> childScope()
    Application::class.java -> this
    else -> null
  }

  /** Opens the project of [dir], or gives the one already open there. */
  fun openProject(dir: Path): HostProject {
    val key = dir.toAbsolutePath().normalize()
    var created = false
    val project = projects.computeIfAbsent(key) { created = true; HostProject(this, it) }
    if (created) project.runStartupActivities()
    return project
  }

  @Suppress("UNCHECKED_CAST")
  override fun <T : Any> getExtensions(name: String): List<T> = extensionCache.computeIfAbsent(name) {
    plugin.extensions(name).map { createExtension(name, it, this) }
  } as List<T>

  /** Adds [extension] to the extension point [name] until [parentDisposable] is disposed, as a test registers one. */
  fun registerExtension(name: String, extension: Any, parentDisposable: com.intellij.openapi.Disposable) {
    extensionCache.compute(name) { _, list -> (list ?: plugin.extensions(name).map { createExtension(name, it, this) }) + extension }
    com.intellij.openapi.util.Disposer.register(parentDisposable) { extensionCache.computeIfPresent(name) { _, list -> list - extension } }
  }

  /** Creates the extension that [entry] declares; a bean extension point gets its attributes set on its bean class. */
  fun createExtension(name: String, entry: XmlEntry, owner: HostComponentManager): Any {
    val implementation = entry["implementation"] ?: entry["implementationClass"] ?: entry["instance"] ?: entry["class"]
    val beanClass = plugin.extensionPoints[name]?.get("beanClass")
    if (beanClass == null && implementation != null) return owner.instantiate(Class.forName(implementation, true, javaClass.classLoader))
    val bean = owner.instantiate(Class.forName(beanClass ?: error("Extension point $name is not declared"), true, javaClass.classLoader))
    for ((attribute, value) in entry.attributes) {
      val field = generateSequence(bean.javaClass as Class<*>) { it.superclass }.firstNotNullOfOrNull { c ->
        c.declaredFields.firstOrNull { it.name == attribute }
      } ?: continue
      field.isAccessible = true
      field.set(bean, when (field.type) {
        Boolean::class.javaPrimitiveType -> value.toBoolean()
        Int::class.javaPrimitiveType -> value.toInt()
        else -> value
      })
    }
    return bean
  }

  override fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

  override fun invokeAndWait(runnable: Runnable) {
    if (isDispatchThread) runnable.run() else SwingUtilities.invokeAndWait(runnable)
  }

  override fun executeOnPooledThread(runnable: Runnable): Future<*> = pool.submit(runnable)
  override fun <T> executeOnPooledThread(callable: Callable<T>): Future<T> = pool.submit(callable)

  override fun runReadAction(runnable: Runnable) = lock.read { runnable.run() }
  override fun <T> runReadAction(computable: Computable<T>): T = lock.read { computable.compute() }
  override fun <T, E : Throwable> runReadAction(computable: ThrowableComputable<T, E>): T = lock.read { computable.compute() }
  override fun runWriteAction(runnable: Runnable) = lock.write { runnable.run() }
  override fun <T> runWriteAction(computable: Computable<T>): T = lock.write { computable.compute() }

  override fun dispose() {
    projects.values.forEach { it.dispose() }
    projects.clear()
    super.dispose()
  }
}
