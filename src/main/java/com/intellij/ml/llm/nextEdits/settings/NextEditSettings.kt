package com.intellij.ml.llm.nextEdits.settings

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/** The user's next-edit suggestion settings. */
@Service(Service.Level.APP)
class NextEditSettings {
  class State {
    /**
     * Off until the user turns next edits on.
     */
    var enabled: Boolean = false
  }

  /**
   * One state per application service; callers change its fields in place.
   */
  val state: State = State()

  companion object {
    fun getInstance(): NextEditSettings = service()
  }
}

/** Whether the progress indicator of cloud completion is shown. */
interface CloudCompletionIndicatorSettingProvider {
  fun isIndicatorEnabled(): Boolean
}
