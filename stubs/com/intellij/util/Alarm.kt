// Stand-in for the host platform's alarm: requests run after a delay on the Swing thread (or a pooled one), cancellable, tied to a parent.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities

/**
 * Runs each request after its delay on one scheduler thread shared by all alarms, and hands
 * Swing-thread requests on through invokeLater; disposing, directly or through the parent, cancels
 * pending requests and drops later ones.
 */
open class Alarm @JvmOverloads constructor(private val threadToUse: ThreadToUse = ThreadToUse.SWING_THREAD, parentDisposable: Disposable? = null)
  : Disposable {
  constructor(parentDisposable: Disposable) : this(ThreadToUse.SWING_THREAD, parentDisposable)

  enum class ThreadToUse { SWING_THREAD, POOLED_THREAD }

  private val requests = ArrayList<ScheduledFuture<*>>()
  @Volatile private var disposed = false

  init {
    parentDisposable?.let { Disposer.register(it, this) }
  }

  fun addRequest(request: Runnable, delayMillis: Int) = addRequest(request, delayMillis.toLong())

  fun addRequest(request: () -> Unit, delayMillis: Int) = addRequest(Runnable(request), delayMillis.toLong())

  fun addRequest(request: Runnable, delayMillis: Long) {
    if (disposed) return
    val future = scheduler.schedule({
      if (disposed) return@schedule
      if (threadToUse == ThreadToUse.SWING_THREAD) SwingUtilities.invokeLater { if (!disposed) request.run() } else request.run()
    }, delayMillis, TimeUnit.MILLISECONDS)
    synchronized(requests) {
      requests.removeIf { it.isDone }
      requests.add(future)
    }
  }

  fun cancelAllRequests(): Int = synchronized(requests) {
    val count = requests.count { it.cancel(false) }
    requests.clear()
    count
  }

  val isEmpty: Boolean get() = synchronized(requests) { requests.none { !it.isDone } }

  override fun dispose() {
    disposed = true
    cancelAllRequests()
  }

  companion object {
    private val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "Alarm").apply { isDaemon = true } }
  }
}

/** An alarm for one task: each request replaces the pending one. */
class SingleAlarm @JvmOverloads constructor(private val task: Runnable, private val delay: Int, parentDisposable: Disposable? = null,
                                            threadToUse: ThreadToUse = ThreadToUse.SWING_THREAD) : Alarm(threadToUse, parentDisposable) {
  fun request() {
    cancelAllRequests()
    addRequest(task, delay)
  }

  fun cancel() {
    cancelAllRequests()
  }
}
