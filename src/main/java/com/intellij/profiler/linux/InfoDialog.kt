/*
 * Builds a dialog that shows, as sudo shell commands, the writes needed to set each kernel
 * variable that did not validate as OK to its required value. The commands are computed once in
 * echoLines at construction. createCenterPanel then shows them under an explanatory label and
 * above a documentation link. Subclasses reuse the protected fields.
 */
package com.intellij.profiler.linux

import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.DoNotAskOption
import com.intellij.profiler.profilerMessage
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.DslComponentProperty
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.util.PlatformUtils
import com.intellij.util.ui.JBUI
import org.jetbrains.annotations.Nls

import javax.swing.JComponent
import javax.swing.JTextArea

internal open class InfoDialog(
  protected val validationResult: Map<KernelVariable, VariableValidationResult>,
  protected val project: Project,
  showDoNotAskAgain: Boolean = true,
) : DialogWrapper(project, false) {

  /**
   * Only variables whose result is not OK get a line. For example, requiredValue 1 and path P give
   * "echo 1 > P", in the map's key order.
   */
  protected val echoLines = validationResult
    .filterValues { it !is OK }
    .keys
    .map { "echo ${it.requiredValue} > ${it.path}" }

  protected val profilerName: String = if (PlatformUtils.isCidr()) "Perf" else "async-profiler"
  @Nls
  private val infoString = profilerMessage("profiler.kernel.vars.change", profilerName)

  /**
   * The title, the do-not-ask option and resizability are set before super.init(), which builds
   * the dialog from them.
   */
  init {
    title = profilerMessage("profiler.kernel.vars.title")
    if (showDoNotAskAgain) {
      super.setDoNotAskOption(object : DoNotAskOption.Adapter() {
        override fun rememberChoice(isSelected: Boolean, exitCode: Int) {}
      })
    }
    isResizable = false
    super.init()
  }

  override fun createCenterPanel(): JComponent? {
    // Single quotes keep the redirect inside the root shell. A bare sudo echo would perform the
    // redirect as the current user.
    val text = echoLines.joinToString("\n") { "sudo sh -c '$it'" }
    val textArea = JTextArea(text).apply {
      background = EditorColorsManager.getInstance().globalScheme.defaultBackground
      font = EditorUtil.getEditorFont()
      isEditable = false
      border = JBUI.Borders.empty(5)
      putClientProperty(DslComponentProperty.VISUAL_PADDINGS, UnscaledGaps.EMPTY)
    }

    return panel {
      row { label(infoString) }
      row {
        cell(textArea).align(AlignX.FILL)
      }
      row {
        browserLink(profilerMessage("profiler.documentation.kernel.vars"),
                    "https://www.kernel.org/doc/Documentation/sysctl/kernel.txt")
      }
    }
  }
}
