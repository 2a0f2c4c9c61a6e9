/*
 * Encodes an added-tab event and a removed-tab event through the sealed event serializer and
 * decodes each back, requiring equality so that both the subtype and the fields survive the round
 * trip.
 */
package com.intellij.platform.debugger.impl.rpc

import com.intellij.ide.ui.icons.IconId
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class XDebuggerSessionAdditionalTabTest {
  @Test
  fun `tab events survive a JSON round trip with their subtype`() {
    val events = listOf<XDebuggerSessionAdditionalTabEvent>(
      XDebuggerSessionAdditionalTabEvent.TabAdded(XDebuggerSessionAdditionalTabDto(3, "content", "Threads", null, IconId("icons/t.svg"), true)),
      XDebuggerSessionAdditionalTabEvent.TabRemoved(3),
    )
    for (event in events) {
      // The base serializer is used for both events, so the JSON has to record which subtype it
      // holds.
      val json = Json.encodeToString(XDebuggerSessionAdditionalTabEvent.serializer(), event)
      assertEquals(event, Json.decodeFromString(XDebuggerSessionAdditionalTabEvent.serializer(), json))
    }
  }
}
