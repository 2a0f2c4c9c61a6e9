/*
 * Builds the Jupyter general settings page with the Kotlin UI DSL, binding each checkbox, number
 * field and radio group to a property of the JupyterSettings singleton, and one field to
 * NotebookSettings. BoundSearchableConfigurable drives the DialogPanel that createPanel returns:
 * bound controls read their getters on reset and call their setters on apply. Several setters log
 * a usage event through a collector before storing the new value. apply snapshots the settings
 * before those setters run, then hands the old and new objects to JupyterSettings.settingsChanged
 * so listeners can compare them.
 */
package com.intellij.jupyter.core.jupyter.settings.ui

import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.editor.settings.JupyterShowExecutionTimeMode
import com.intellij.jupyter.core.editor.settings.JupyterShowInlineValuesSettingMode
import com.intellij.jupyter.core.editor.settings.JupyterStructureShowPythonCellsMode
import com.intellij.jupyter.core.fus.JupyterFeaturesCollector
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.variables.common.JupyterVarsCollector
import com.intellij.notebooks.visualization.settings.NotebookSettings
import com.intellij.openapi.options.BoundSearchableConfigurable
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.RowLayout
import com.intellij.ui.dsl.builder.bindIntText
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.selected

/**
 * The three constructor arguments give the base class the localized page title, the help topic and
 * the id under which the page is registered.
 */
class JupyterGeneralSettingsConfigurable : BoundSearchableConfigurable(
  JupyterBundle.message("settings.jupyter.general.display.name"),
  JUPYTER_GENERAL_SETTINGS_HELP_TOPIC,
  JUPYTER_DS_SETTINGS_ID
) {
  override fun createPanel(): DialogPanel {
    // Fetched once, so every getter and setter lambda below closes over this one instance, which
    // is the same object apply later passes to settingsChanged as the new state.
    val settings = JupyterSettings.getInstance()

    return panel {
      // Declared lateinit because each is assigned inside a row lambda and read later by
      // enabledIf; the checkbox row must be built before the dependent button group, or reading
      // the variable throws UninitializedPropertyAccessException.
      lateinit var showInline: Cell<JBCheckBox>
      lateinit var showCodeCells: Cell<JBCheckBox>

      group(JupyterBundle.message("settings.jupyter.general.appearance.group")) {
        row {
          checkBox(JupyterBundle.message("settings.show.add.cell.popup"))
            .bindSelected(settings::showAddCellPopUp)
        }.rowComment(JupyterBundle.message("settings.comment.reopen.editor"))

        row {
          checkBox(JupyterBundle.message("settings.show.run.configuration.actions.group"))
            .bindSelected(settings::showRunConfigurationActionsGroup)
        }.rowComment(JupyterBundle.message("settings.show.run.configuration.actions.group.comment"))

        row {
          checkBox(JupyterBundle.message("settings.invert.image.outputs.under.dark.theme"))
            .bindSelected(settings::invertImageOutputsUnderDarkTheme)
        }.rowComment(JupyterBundle.message("settings.comment.reopen.editor"))

        row {
          // This value lives in NotebookSettings, not JupyterSettings, so changing it is not
          // reflected in the before/after pair that apply passes to settingsChanged.
          val notebookSettings = NotebookSettings.getInstance()

          label(JupyterBundle.message("settings.max.output.height.title"))
            .gap(RightGap.SMALL)
            .comment(JupyterBundle.message("settings.max.output.height.hint"))
          intTextField()
            .gap(RightGap.SMALL)
            .bindIntText(notebookSettings::maxOutputHeight)
        }

        row {
          checkBox(JupyterBundle.message("settings.show.heading.numbers.in.structure"))
            .bindSelected(settings::showHeadingNumbersInStructure)
        }.rowComment(JupyterBundle.message("settings.show.heading.numbers.in.structure.comment"))

        row {
          showCodeCells = checkBox(JupyterBundle.message("settings.show.python.cells.in.structure"))
            .bindSelected(settings::showPythonCellsInStructure)
        }

        // enabledIf follows the live tick state of the checkbox above, not the saved setting, so
        // the radios toggle as soon as the user clicks. bind picks the radio whose value equals
        // the stored mode; for example STARTS_WITH_COMMENT selects the second button.
        buttonsGroup(indent = true) {
          row {
            radioButton(
              JupyterBundle.message("settings.show.python.cells.all.code.cells"),
              JupyterStructureShowPythonCellsMode.ALL
            ).comment(JupyterBundle.message("settings.show.python.cells.all.code.cells.comment"))
            radioButton(
              JupyterBundle.message("settings.show.python.cells.start.with.comments.cells"),
              JupyterStructureShowPythonCellsMode.STARTS_WITH_COMMENT
            ).comment(JupyterBundle.message("settings.show.python.cells.start.with.comments.comment"))
          }
        }.enabledIf(showCodeCells.selected).bind(
          getter = { settings.showPythonCellsInStructureMode },
          setter = { newValue: JupyterStructureShowPythonCellsMode -> settings.showPythonCellsInStructureMode = newValue },
        )

        row {
          checkBox(JupyterBundle.message("settings.ascii.coloring.in.error.output"))
            .bindSelected(settings::allowASCIIColoringInErrorOutputs)
        }
      }

      group(JupyterBundle.message("settings.jupyter.general.markdown.group")) {
        row {
          // The prefix label, number field and suffix label read as one phrase around the
          // percentage; RowLayout.INDEPENDENT lets this row size its cells without aligning them
          // to the grid columns of other rows.
          label(JupyterBundle.message("settings.markdown.scale.percentage.prefix"))
            .gap(RightGap.SMALL)
            .comment(JupyterBundle.message("settings.comment.reopen.editor"))
          intTextField()
            .gap(RightGap.SMALL)
            .bindIntText(settings::markdownScalePercentage)
          label(JupyterBundle.message("settings.markdown.scale.percentage.suffix"))
        }.layout(RowLayout.INDEPENDENT)

        row {
          checkBox(JupyterBundle.message("settings.autorun.markdown"))
            .bindSelected(settings::autoRunMarkdownCellOnFocusLeave)
        }.rowComment(JupyterBundle.message("settings.autorun.markdown.tooltip"))
      }

      group(JupyterBundle.message("settings.jupyter.general.variables.group")) {
        row {
          checkBox(JupyterBundle.message("settings.auto.display.variables.tool.window"))
            .bindSelected(settings::autoShowVariablesToolWindowOnExecution)
        }

        row {
          // The custom setter logs SETTING_CHANGE_EVENT with the new flag and the inline-values
          // mode that is in settings when this setter runs, then stores the flag.
          showInline = checkBox(JupyterBundle.message("settings.show.inline.values.in.the.editor"))
            .bindSelected(
              getter = { settings.showInlineValues },
              setter = {
                JupyterVarsCollector.SETTING_CHANGE_EVENT.log(it, settings.showInlineValuesMode)
                settings.showInlineValues = it
              }
            )
        }

        // Same pattern as the code-cells group: enabled only while the inline-values checkbox is
        // ticked, and the setter logs MODE_CHANGE_EVENT with the chosen mode before storing it.
        buttonsGroup(indent = true) {
          row {
            radioButton(JupyterBundle.message("settings.show.inline.values.in.the.editor.mode.current.line"),
                        JupyterShowInlineValuesSettingMode.CURRENT_LINE)
            radioButton(JupyterBundle.message("settings.show.inline.values.in.the.editor.mode.entire.notebook"),
                        JupyterShowInlineValuesSettingMode.ENTIRE_NOTEBOOK)
          }
        }.enabledIf(showInline.selected).bind(
          getter = { settings.showInlineValuesMode },
          setter = { it: JupyterShowInlineValuesSettingMode ->
            JupyterVarsCollector.MODE_CHANGE_EVENT.log(it)
            settings.showInlineValuesMode = it
          },
        )
      }

      group(JupyterBundle.message("settings.jupyter.general.execution.group")) {
        row {
          // Kept in a local because only the duration field on this same row depends on it. The
          // setter reports the new flag together with the duration held in settings at that
          // moment, widened to Long, before storing the flag.
          val enableNotification = checkBox(JupyterBundle.message("settings.notify.after.execution.prefix"))
            .bindSelected(
              getter = { settings.notifyCellExecution },
              setter = {
                JupyterFeaturesCollector.onCellFinishedNotificationSettingChanged(it, settings.cellNotificationTimeSec.toLong())
                settings.notifyCellExecution = it
              }
            )
            .gap(RightGap.SMALL)
          // Disabled while the notification checkbox is unticked; the setter logs the new duration
          // as a Long and then stores the Int value.
          intTextField()
            .bindIntText(
              getter = { settings.cellNotificationTimeSec },
              setter = {
                JupyterFeaturesCollector.onCellFinishedNotificationDurationChanged(it.toLong())
                settings.cellNotificationTimeSec = it
              }
            )
            .enabledIf(enableNotification.selected)
            .gap(RightGap.SMALL)
          label(JupyterBundle.message("settings.notify.after.execution.suffix"))
            .gap(RightGap.SMALL)
        }.layout(RowLayout.INDEPENDENT)

        row {
          checkBox(JupyterBundle.message("settings.show.timestamp.on.execution.label"))
            .bindSelected(settings::showExecutionTimeOnExecutionLabel)
        }

        // Unlike the other radio groups, this one has no enabledIf, so the time mode stays
        // editable whatever the timestamp checkbox above is set to.
        buttonsGroup(JupyterBundle.message("settings.execution.time.mode.title"), indent = true) {
          row {
            radioButton(
              JupyterBundle.message("settings.execution.time.mode.detailed"),
              JupyterShowExecutionTimeMode.EXACT
            )
            radioButton(
              JupyterBundle.message("settings.execution.time.mode.compact"),
              JupyterShowExecutionTimeMode.COMPACT
            )
            radioButton(
              JupyterBundle.message("settings.execution.time.mode.hidden"),
              JupyterShowExecutionTimeMode.HIDDEN
            )
          }
        }.bind(
          getter = { settings.executionTimeShowMode },
          setter = { v: JupyterShowExecutionTimeMode -> settings.executionTimeShowMode = v },
        )
      }

      group(JupyterBundle.message("settings.jupyter.general.other.group")) {
        row {
          checkBox(JupyterBundle.message("settings.remote.jupyter.variable.view"))
            .bindSelected(settings::remoteVariableView)
        }.rowComment(JupyterBundle.message("settings.remote.jupyter.variable.view.tooltip"))
      }
    }
  }

  /**
   * The snapshot must be taken before super.apply, because super.apply runs the bound setters,
   * which write into the same singleton; cloning afterwards would give settingsChanged two equal
   * states.
   */
  override fun apply() {
    val previousJupyterSettings = JupyterSettings.getInstance().clone()
    super.apply()
    // Called after every bound setter has run, with the pre-apply clone as the old state and the
    // updated singleton as the new one.
    JupyterSettings.settingsChanged(previousJupyterSettings, JupyterSettings.getInstance())
  }

  companion object {
    /**
     * Passed to the base constructor as the id of this page.
     */
    private const val JUPYTER_DS_SETTINGS_ID: String = "jupyter.general.settings"
    /**
     * Passed to the base constructor as the help topic opened from this page.
     */
    private const val JUPYTER_GENERAL_SETTINGS_HELP_TOPIC: String = "reference.settings.jupyter"
  }
}
