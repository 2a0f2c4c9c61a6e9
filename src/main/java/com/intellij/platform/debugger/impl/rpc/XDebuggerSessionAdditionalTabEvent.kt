/*
 * Serializable sealed events that report an extra debugger session tab either added, carrying its
 * data, or removed by integer id.
 */
package com.intellij.platform.debugger.impl.rpc

import kotlinx.serialization.Serializable

@Serializable
sealed interface XDebuggerSessionAdditionalTabEvent {
  @Serializable
  data class TabAdded(val tabDto: XDebuggerSessionAdditionalTabDto) : XDebuggerSessionAdditionalTabEvent

  @Serializable
  data class TabRemoved(val tabId: Int) : XDebuggerSessionAdditionalTabEvent
}
