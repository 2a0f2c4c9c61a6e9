package com.intellij.ml.inline.completion.impl.configuration

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/** The user's settings of ML inline completion. */
@Service(Service.Level.APP)
class MLCompletionSettings {
  class State {
    /** Completion is asked for while typing, not only by the action. */
    var triggerOnTypings: Boolean = true
  }

  /**
   * There is one State per application, so a change is seen by every reader at once.
   */
  val state: State = State()

  companion object {
    fun getInstance(): MLCompletionSettings = service()
  }
}
