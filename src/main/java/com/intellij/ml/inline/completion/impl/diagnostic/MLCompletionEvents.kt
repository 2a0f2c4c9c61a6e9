package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.codeInsight.inline.completion.logs.InlineCompletionLogsContainer
import com.intellij.openapi.Disposable
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.util.EventDispatcher
import java.util.EventListener
import org.jetbrains.annotations.ApiStatus

/** An event of an inline completion session, as the diagnostics window and the session logs receive it. */
@ApiStatus.Internal
sealed interface MLCompletionEvent

@ApiStatus.Internal
data class TextMessage(val text: String, val timestamp: Long, val featureType: MLCompletionLogger.FeatureType) : MLCompletionEvent

@ApiStatus.Internal
class SessionMessage(
  val requestId: Long,
  val payload: SessionMessagePayload,
  val logsContainer: InlineCompletionLogsContainer?,
) : MLCompletionEvent

@ApiStatus.Internal
class NextEditSessionMessage(val requestId: Long, val payload: NextEditSessionMessagePayload) : MLCompletionEvent

@ApiStatus.Internal
fun interface MLCompletionEventListener : EventListener {
  fun onEvent(event: MLCompletionEvent)
}

/** Delivers every session event to the listeners added at run time. */
internal val dispatcher: EventDispatcher<MLCompletionEventListener> = EventDispatcher.create(MLCompletionEventListener::class.java)

/** The listeners registered in plugin.xml, such as the session logs. */
private val EP_NAME = ExtensionPointName<MLCompletionEventListener>("com.intellij.ml.inline.completion.eventListener")

/** Adds [listener] until [parentDisposable] is disposed. */
@ApiStatus.Internal
fun addMLCompletionEventsListener(listener: MLCompletionEventListener, parentDisposable: Disposable) {
  // The listener is removed when parentDisposable is disposed.
  dispatcher.addListener(listener, parentDisposable)
}

/** Fires the events of one completion request; a payload is built only when someone listens. */
@ApiStatus.Internal
class MLCompletionSessionEventsReporter(val requestId: Long, val logsContainer: InlineCompletionLogsContainer?) {
  fun fire(payload: () -> SessionMessagePayload) {
    // The list is read once, so the check and the delivery see the same extensions.
    val registered = EP_NAME.extensionList
    // Both kinds of listeners are checked before the payload is built, so a request that nobody
    // observes never builds one.
    if (!dispatcher.hasListeners() && registered.isEmpty()) return
    // One message object goes to every listener.
    val message = SessionMessage(requestId, payload(), logsContainer)
    dispatcher.multicaster.onEvent(message)
    // Extension listeners get the event after the listeners added at run time.
    registered.forEach { it.onEvent(message) }
  }
}
