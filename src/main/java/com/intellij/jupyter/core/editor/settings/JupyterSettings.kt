/*
 * Holds the Jupyter editor preferences and persists them to an XML storage file through the
 * platform's PersistentStateComponent contract. The platform saves whatever getState returns,
 * which is this live object, and hands saved data back to loadState, which copies its properties
 * onto this same instance. clone makes an independent copy in the same way, so a snapshot taken
 * before an edit can be passed with the edited object to settingsChanged, which publishes both on
 * a message bus topic. The markdown render mode is not stored; it is worked out on each call from
 * JCEF support and a registry option.
 */
package com.intellij.jupyter.core.editor.settings

import com.intellij.jupyter.core.editor.settings.JupyterDSettingsMarkdownRenderMode.SWING
import com.intellij.jupyter.core.editor.settings.JupyterShowInlineValuesSettingMode.CURRENT_LINE
import com.intellij.jupyter.core.editor.settings.JupyterStructureShowPythonCellsMode.ALL
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.SettingsCategory
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.jcef.JBCefApp
import com.intellij.util.xmlb.XmlSerializerUtil

@State(
    name = "JupyterDSSettings",
    storages = [
        Storage("jupyter-ds-settings.xml")
    ],
    category = SettingsCategory.UI
)
class JupyterSettings : PersistentStateComponent<JupyterSettings>, Cloneable {
    var clearNotebooksWithoutOutputs = true
    var alwaysClearNotebookOutputs = false

    /** Inverse view of [alwaysClearNotebookOutputs]. */
    var askConfirmationCommitWithoutOutputsIfSizeMore: Boolean
        get() = !alwaysClearNotebookOutputs
        set(value) {
            alwaysClearNotebookOutputs = !value
        }
    var commitWithoutOutputsIfSizeMore = 10
    var showInlineValues = true
    var showInlineValuesMode = CURRENT_LINE
    var showRunConfigurationActionsGroup = false
    var showPythonCellsInStructure = false
    var showPythonCellsInStructureMode = ALL
    var showHeadingNumbersInStructure = true
    var invertImageOutputsUnderDarkTheme = true
    var showAddCellPopUp = true
    var markdownScalePercentage = 100
    var notifyCellExecution = true
    var cellNotificationTimeSec = 60
    var autoShowVariablesToolWindowOnExecution = true

    /**
     * Enable simple AutoRun mode:
     * automatically run a markdown cell when it loses focus
     */
    var autoRunMarkdownCellOnFocusLeave = true

    var uploadLibsToRemoteServer = true

    var executionTimeShowMode = JupyterShowExecutionTimeMode.COMPACT

    var showExecutionTimeOnExecutionLabel = false

    var allowASCIIColoringInErrorOutputs = false

    var remoteVariableView = false

    /**
     * Returning the instance itself rather than a copy means the serializer always writes the
     * current field values.
     */
    override fun getState(): JupyterSettings {
        return this
    }

    override fun loadState(state: JupyterSettings) {
        // Properties are copied into the existing instance instead of replacing it, so any
        // reference obtained earlier from getInstance still sees the loaded values.
        XmlSerializerUtil.copyBean(state, this)
    }

    /**
     * Inside apply, plain `this` is the new instance, so the qualified this@JupyterSettings is the
     * source and the fresh object is the target of the copy.
     */
    public override fun clone() = JupyterSettings().apply { XmlSerializerUtil.copyBean(this@JupyterSettings, this) }

    /**
     * Without JCEF support the result is always SWING, whatever the registry says; otherwise the
     * registry's selected option is mapped through getByValue, and because this runs on every
     * call, a registry change takes effect without reloading the settings.
     */
    fun getMarkdownRenderMode() = if (JBCefApp.isSupported().not()) {
        SWING
    } else {
        JupyterDSettingsMarkdownRenderMode.getByValue(Registry.get("jupyter.editor.markdown.render.mode").selectedOption)
    }

    companion object {
        fun getInstance(): JupyterSettings = service()
        fun settingsChanged(before: JupyterSettings, after: JupyterSettings) {
            // syncPublisher delivers the before and after objects to the topic's subscribers on
            // the calling thread, before this method returns.
            ApplicationManager.getApplication().messageBus.syncPublisher(JUPYTER_SETTINGS_TOPIC)
                .settingsChanged(before, after)
        }
    }
}
