package com.intellij.ml.llm.completion.cloud.settings

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.observable.properties.AtomicProperty

/** How eagerly cloud completion proposes code. */
enum class CloudCompletionPolicy { Creative, Balanced, Focused }

/** The user's cloud completion settings. */
@Service(Service.Level.APP)
class CloudCompletionSettings {
  /**
   * languageToEnabled also holds next-edit entries, keyed "nextEdit." plus the language id.
   */
  class State {
    var policy: CloudCompletionPolicy = CloudCompletionPolicy.Balanced
    /** Per root language id; a language missing here takes its kit's default. */
    val languageToEnabled: MutableMap<String, Boolean> = java.util.concurrent.ConcurrentHashMap()
    var textCompletion: Boolean = true
    var completionIndicator: Boolean = true
  }

  /**
   * One state per application service; callers change its fields in place.
   */
  val state: State = State()

  /** Whether cloud completion is on at all. */
  val isEnabled: AtomicProperty<Boolean> = AtomicProperty(true)

  companion object {
    fun getInstance(): CloudCompletionSettings = service()
  }
}
