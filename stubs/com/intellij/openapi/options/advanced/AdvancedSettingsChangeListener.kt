// Stand-in for the host platform's topic of advanced setting changes.
package com.intellij.openapi.options.advanced

import com.intellij.util.messages.Topic

interface AdvancedSettingsChangeListener {
  fun advancedSettingChanged(id: String, oldValue: Any, newValue: Any) {}

  companion object {
    @JvmField val TOPIC: Topic<AdvancedSettingsChangeListener> = Topic("advanced settings changes", AdvancedSettingsChangeListener::class.java)
  }
}
