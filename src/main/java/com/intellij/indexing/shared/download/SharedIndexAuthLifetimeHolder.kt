/*
 * Hands out a fresh Disposable for each login lifetime and disposes the previous one from the same
 * holder, so each holder keeps one live lifetime. The new disposable is registered under the
 * holder service and, when given, the project, so it also ends when either of them is disposed.
 */
package com.intellij.indexing.shared.download

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.concurrent.atomic.AtomicReference

@Service(Service.Level.APP, Service.Level.PROJECT)
internal class SharedIndexAuthLifetimeHolder : Disposable {

  /**
   * The current authentication "lifetime".
   *
   * It is replaced each time a new lifetime is requested, and the previous one is disposed at that moment.
   */
  private val currentLifetime = AtomicReference<Disposable?>(null)

  companion object {
    fun getNextDisposable(project: Project?): Disposable {
      // A null project selects the application-level holder, so the application and each project
      // keep separate current lifetimes.
      val client: ComponentManager = (project ?: ApplicationManager.getApplication())
      val instance = client.getService(SharedIndexAuthLifetimeHolder::class.java)

      val newDispose = Disposer.newDisposable("Shared Indexes login lifetime")

      listOf(instance, project).forEach {
        if (it != null) {
          Disposer.register(it, newDispose)
        }
      }

      // getAndSet swaps atomically, so two concurrent callers each dispose a different previous
      // lifetime, never the same one twice.
      val prev = instance.currentLifetime.getAndSet(newDispose)
      if (prev != null) {
        Disposer.dispose(prev)
      }
      return newDispose
    }
  }

  override fun dispose() {
  }
}
