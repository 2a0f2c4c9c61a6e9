/*
 * Settings page that edits a SimpleProfilerSettingsState holding the dtrace executable path,
 * sampling frequency and default arguments. The three fields load their values from the settings
 * at construction. isModified compares the path and frequency with the settings and the arguments
 * with the commandLineStr snapshot. apply writes the fields back and refreshes the snapshot, and
 * reset copies the stored values into the fields again.
 */
package com.intellij.profiler.dtrace

import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.NlsSafe
import com.intellij.profiler.profilerMessage
import com.intellij.ui.components.JBTextField
import com.intellij.ui.components.fields.IntegerField
import com.intellij.ui.components.textFieldWithBrowseButton
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import org.jetbrains.annotations.Nls

class DTraceConfigurable(private val settings: SimpleProfilerSettingsState) : SearchableConfigurable {
  companion object {
    const val ID = "dynamic.analysis.tools.profiler.dtrace"
  }

  /**
   * Path to the dtrace executable to use for profiling tasks.
   */
  private val executable =
    textFieldWithBrowseButton(null, FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor().withTitle(
      profilerMessage("dtrace.executable"))).apply {
      // A null path shows as an empty field, and isModified maps null the same way, so an
      // untouched empty field does not count as a change.
      text = settings.executablePath ?: ""
    }

  /**
   * How many samples per second.
   */
  private val frequency =
    IntegerField(null, 0, Int.MAX_VALUE).apply {
      val freq = settings.samplingFrequency
      value = freq
      // The default value is the frequency loaded at construction.
      defaultValue = freq
    }

  /**
   * Captured when the page is built and refreshed in apply. isModified and reset compare against this snapshot.
   */
  @NlsSafe
  private var commandLineStr = settings.defaultCmdArgs.joinToString(" ")

  /**
   * Command line parameters for dtrace.
   */
  private val commandLine =
    JBTextField(commandLineStr)

  override fun isModified(): Boolean {
    val equalPath = executable.text == (settings.executablePath ?: "")
    val equalFreq = frequency.value == settings.samplingFrequency
    val equalArgs = commandLine.text == commandLineStr

    return !equalPath || !equalFreq || !equalArgs
  }

  override fun getId() = ID

  override fun getDisplayName() = profilerMessage("dtrace.name")

  override fun createComponent(): DialogPanel {
    return panel {
      row(profilerMessage("dtrace.executable").withTrailingColon()) {
        cell(executable)
          .align(AlignX.FILL)
      }

      row(profilerMessage("dtrace.sampling.frequency").withTrailingColon()) {
        cell(frequency)
          .comment(profilerMessage("dtrace.comment.sample.per.second"))
          .align(AlignX.FILL)
      }

      row(profilerMessage("dtrace.command.line.arguments").withTrailingColon()) {
        cell(commandLine)
          .comment(profilerMessage("dtrace.comment.command.line"))
          .align(AlignX.FILL)
      }

    }
  }

  @Nls
  private fun String.withTrailingColon(): String {
    return "$this:"
  }

  override fun apply() {
    settings.executablePath = executable.text
    settings.samplingFrequency = frequency.value
    // Splits on single spaces only, so "-q  -x" yields ["-q", "", "-x"] and an empty field yields
    // [""].
    settings.defaultCmdArgs = commandLine.text.split(' ').toMutableList()
    // Joining the split parts gives back the typed text, so isModified is false right after apply.
    commandLineStr = settings.defaultCmdArgs.joinToString(" ")
  }

  override fun reset() {
    executable.text = settings.executablePath ?: ""
    frequency.value = settings.samplingFrequency
    // Restores the arguments from the snapshot, which apply keeps in step with the stored list.
    commandLine.text = commandLineStr
  }
}
