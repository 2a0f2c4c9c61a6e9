/*
 * Declares a single-method listener and the message-bus topic it is delivered on, so subscribers
 * receive a no-argument settingsChanged callback.
 */
package com.intellij.scientific.tables.settings

import com.intellij.util.messages.Topic

fun interface DSTablesSettingsChangeListener {
  fun settingsChanged()

  companion object {
    val DS_TABLES_SETTINGS_TOPIC: Topic<DSTablesSettingsChangeListener> = Topic.create(
      "DS.Tables.Settings",
      DSTablesSettingsChangeListener::class.java)
  }
}
