package com.intellij.profiler.api

import com.intellij.notification.NotificationAction
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

/** Where a profiling session is. */
abstract class ProfilerState
object Attached : ProfilerState()
object ReadingData : ProfilerState()
class DataReady(val data: ProfilerData, val writer: ProfilerDumpWriter? = null) : ProfilerState()
open class ProfilerError(val reason: String) : ProfilerState()
/**
 * The actions are offered alongside the error; reason is the plain-text form of the message.
 */
class ProfilerErrorWithContext(reason: String, val reasonHtml: String, vararg val actions: NotificationAction) : ProfilerError(reason)

/** The process a profiler is attached to. */
interface ProfilerTargetProcess {
  val shortName: String
  val fullName: String
}

/** The profiler settings a session runs with. */
interface ProfilerConfiguration {
  val displayName: String?
  val configurationTypeId: String
}

/**
 * A profiling session that a back end runs; it reports its states to the listeners, from [startNotify] on.
 */
abstract class ProfilerProcess<TargetProcess : ProfilerTargetProcess>(
  val project: Project,
  val targetProcess: TargetProcess
) : Disposable {
  /**
   * Copy-on-write lets listeners be added while a state change is iterating them.
   */
  private val listeners = CopyOnWriteArrayList<(ProfilerState, ProfilerState) -> Unit>()

  abstract val profilerConfiguration: ProfilerConfiguration

  /**
   * Taken when the session object is made; the tab's time and its timed name come from it.
   */
  val attachedTimestamp: Long = System.currentTimeMillis()

  @Volatile
  var state: ProfilerState = Attached
    private set

  fun addStateChangedListener(listener: (oldState: ProfilerState, newState: ProfilerState) -> Unit) {
    listeners.add(listener)
  }

  /** Called once the views listen: the back end starts reporting. */
  abstract fun startNotify()

  protected fun changeStateAndNotify(newState: ProfilerState) {
    val oldState = state
    // The state is set before listeners run, so a listener that reads state sees newState.
    state = newState
    // Listeners run on whichever thread changes the state.
    listeners.forEach { it(oldState, newState) }
  }

  override fun dispose() {
    // After dispose, no state change reaches any listener.
    listeners.clear()
  }
}
