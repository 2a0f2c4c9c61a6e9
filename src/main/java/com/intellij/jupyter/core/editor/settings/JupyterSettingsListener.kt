/*
 * Lets subscribers on the message bus hear about Jupyter settings changes, receiving the settings
 * as they were before and after each change.
 */
package com.intellij.jupyter.core.editor.settings

import com.intellij.util.messages.Topic

fun interface JupyterSettingsListener {
  fun settingsChanged(before: JupyterSettings, after: JupyterSettings)
}

@JvmField
val JUPYTER_SETTINGS_TOPIC: Topic<JupyterSettingsListener> = Topic.create("Jupyter settings changed", JupyterSettingsListener::class.java)
