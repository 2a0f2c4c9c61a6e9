/*
 * Shows, on a notebook cell's toolbar, which data input the cell is bound to (a file or a table),
 * and lets the user pick another from a popup. update() reads the cell's data input metadata and
 * writes the button text, a tooltip and a marker client property into the presentation.
 * createCustomComponent() builds a caption label next to the picker button and listens for that
 * marker to refresh the caption. actionPerformed() gathers files and tables from every registered
 * contributor extension and shows them as a grouped popup under the button, or attaches a new file
 * directly when nothing is offered.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.utils.JupyterPathUtils
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.HtmlChunk
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil

import java.awt.Font
import java.awt.GridBagLayout
import java.io.File

import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants

import org.jetbrains.annotations.Nls

class JupyterDataInputSelectPopupAction(
  private val editor: Editor,
  private val cell: JupyterCell,
) : DumbAwareAction(), CustomComponentAction {

  companion object {
    /**
     * Presentation client property holding "FILE", "TABLE" or "NOTHING"; the listener in
     * createCustomComponent matches change events against this key's string form.
     */
    private val IS_FILE_OR_TABLE_SET: Key<String> = Key.create("IS_FILE_OR_TABLE_SET")

    @NlsSafe
    fun String.trimPath(maxLength: Int, sep: Char = File.separatorChar): String {
      // With maxLength of at least 4, the plain truncation below keeps at least one character
      // before the ellipsis.
      require(maxLength >= 4) { "maxLength must be >= 4" }
      if (length <= maxLength) return this
      val sepStr = sep.toString()
      val ellipsis = "..."
      // Empty pieces are dropped, so doubled, leading and trailing separators disappear; only a
      // leading one is restored through prefix.
      val tokens = split(sep).filter { it.isNotEmpty() }
      // A single segment cannot be split around "...", so it is cut to exactly maxLength
      // characters.
      if (tokens.size < 2) {
        return take(maxLength - 3) + ellipsis
      }
      val prefix = if (startsWith(sep)) sepStr else ""
      val first = tokens.first()
      val last = tokens.last()
      val baseLen = prefix.length + first.length + sepStr.length + ellipsis.length + sepStr.length + last.length
      // When first and last alone do not fit, the result is returned longer than maxLength rather
      // than cutting either end.
      if (baseLen > maxLength) {
        return prefix + first + sepStr + ellipsis + sepStr + last
      }
      val middle = mutableListOf<String>()
      var currentLen = baseLen
      // Middle segments are taken left to right and the loop stops at the first one that does not
      // fit, so later, shorter segments are never tried.
      for (part in tokens.subList(1, tokens.size - 1)) {
        val addLen = sepStr.length + part.length
        if (currentLen + addLen <= maxLength) {
          middle.add(part)
          currentLen += addLen
        }
        else break
      }
      val middleSection = if (middle.isNotEmpty()) sepStr + middle.joinToString(sepStr) else ""
      return prefix + first + middleSection + sepStr + ellipsis + sepStr + last
    }
  }

  init {
    // Makes the toolbar draw the presentation text in a small font, not just an icon.
    templatePresentation.putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, true)
    templatePresentation.putClientProperty(ActionUtil.USE_SMALL_FONT_IN_TOOLBAR, true)
  }

  override fun update(e: AnActionEvent) {
    // The cell's file path is resolved against the notebook file's path; with no notebook file, no
    // file metadata or no project, the table or empty branch below is used.
    val metadata = editor.notebookFileOrNull?.file?.toNioPath()
      ?.let { metadata ->
        cell.dataInputMetadata?.getFilePath(metadata)
      }
    val project = editor.project
    if (metadata == null || project == null) {
      if (cell.hasTableMetadata) {
        val project = e.project
        val metadataTableName = cell.dataInputTableMetadata?.tableName
        e.presentation.text = StringUtil.escapeMnemonics(metadataTableName ?: "")
        e.presentation.putClientProperty(IS_FILE_OR_TABLE_SET, "TABLE")
        val defaultTooltip = metadataTableName
        // When some contributor can name the table's data source, the tooltip becomes HTML with
        // table and source lines; otherwise it is the plain table name.
        val customTooltip = cell.dataInputTableMetadata?.dataSourceUniqueId?.let { dataSourceUniqueId ->
          project?.let { project ->
            val connectionName = JupyterDataInputValuesContributorExtensionPoint.EP_NAME.extensionList.firstNotNullOfOrNull {
              // The first contributor returning a non-null name wins.
              it.getNameOfDataSource(project, dataSourceUniqueId)
            }
            connectionName?.let {
              HtmlBuilder()
                .append(HtmlChunk.text(JupyterBundle.message("jupyter.data.input.toolbar.table")).wrapWith("strong"))
                .append(HtmlChunk.nbsp())
                .append(HtmlChunk.text(metadataTableName ?: ""))
                .append(HtmlChunk.br())
                .append(HtmlChunk.text(JupyterBundle.message("jupyter.data.input.toolbar.source")).wrapWith("strong"))
                .append(HtmlChunk.nbsp())
                .append(HtmlChunk.text(it))
                .toString()
            }
          }
        } ?: defaultTooltip
        e.presentation.putClientProperty(ActionUtil.TOOLTIP_TEXT, customTooltip)
      }
      else {
        // Neither a file nor a table is bound, so the same prompt serves as text and tooltip.
        e.presentation.text = JupyterBundle.message("jupyter.data.input.toolbar.dnd.text.no.file")
        e.presentation.putClientProperty(IS_FILE_OR_TABLE_SET, "NOTHING")
        e.presentation.putClientProperty(ActionUtil.TOOLTIP_TEXT, JupyterBundle.message("jupyter.data.input.toolbar.dnd.text.no.file"))
      }
      return
    }

    val filePresentation = JupyterPathUtils.getFileUserPresentableString(metadata, project)
    // Mnemonics are escaped so the path's characters show literally; the button text is capped at
    // 100 characters, while the tooltip keeps the full string.
    e.presentation.text = FileUtil.toSystemDependentName(StringUtil.escapeMnemonics(filePresentation)).trimPath(100)
    e.presentation.putClientProperty(IS_FILE_OR_TABLE_SET, "FILE")
    e.presentation.putClientProperty(ActionUtil.TOOLTIP_TEXT, filePresentation)
  }

  override fun actionPerformed(e: AnActionEvent) {
    // The toolbar stores the custom component under COMPONENT_KEY; without it there is nothing to
    // anchor the popup to, so the click is ignored.
    val button = e.presentation.getClientProperty(CustomComponentAction.COMPONENT_KEY) as? JComponent ?: return
    val project = e.project ?: return
    val popup = createPopup(e.dataContext, project)
    // A null popup means no contributor offered any file or table, so the user goes straight to
    // attaching a new file.
    if (popup == null) {
      JupyterAttachNewFileAction.attachNewFile(project, editor, cell)
    } else {
      popup.showUnderneathOf(button)
    }

  }

  override fun createCustomComponent(presentation: Presentation, place: String): JComponent {
    val button = DataInputPickerButton(this, presentation, place, ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE)
    button.setHorizontalTextAlignment(SwingConstants.LEFT)
    button.font = JBFont.small()
    // Without file metadata the caption reads as the table caption, but it stays hidden unless
    // table metadata exists.
    val message = when (cell.dataInputMetadata?.hasFileMetadata() == true) {
      true -> JupyterBundle.message("jupyter.data.input.toolbar.file")
      false -> JupyterBundle.message("jupyter.data.input.toolbar.table")
    }
    val text = createLabel(message, button.font)
    text.isVisible = cell.dataInputMetadata?.hasFileMetadata() == true || cell.hasTableMetadata
    // update() changes the marker property, and this listener recomputes caption text and
    // visibility from the cell whenever that property changes.
    presentation.addPropertyChangeListener { event ->
      if (event.propertyName == IS_FILE_OR_TABLE_SET.toString()) {
        val message = when (cell.dataInputMetadata?.hasFileMetadata() == true) {
          true -> JupyterBundle.message("jupyter.data.input.toolbar.file")
          false -> JupyterBundle.message("jupyter.data.input.toolbar.table")
        }
        text.text = message
        text.isVisible = cell.dataInputMetadata?.hasFileMetadata() == true || cell.hasTableMetadata
      }
    }
    return JPanel(GridBagLayout()).apply {
      add(text)
      add(button)
    }
  }

  private fun createLabel(@Nls text: String, font: Font): JLabel {
    return JLabel(text).also {
      it.font = font
      it.foreground = UIUtil.getLabelInfoForeground()
      it.border = JBUI.Borders.emptyLeft(2)
    }
  }

  private fun createPopup(dataContext: DataContext, project: Project): JBPopup? {
    val group = DefaultActionGroup()
    val files = JupyterDataInputValuesContributorExtensionPoint.EP_NAME
      .extensionList
      .flatMap { it.getFiles(project) }
    val tables = JupyterDataInputValuesContributorExtensionPoint.EP_NAME
      .extensionList
      .flatMap { it.getTables(project) }
    // Returning null here makes actionPerformed fall back to attaching a new file.
    if (files.isEmpty() && tables.isEmpty()) return null
    if (files.isNotEmpty()) {
      group.add(Separator.create(JupyterBundle.message("jupyter.data.input.toolbar.text.files")))
      for (file in files) {
        group.add(InputCellFileAction(file, editor, cell))
      }

    }
    if (tables.isNotEmpty()) {
      // groupBy keeps connections in order of first appearance, so popup sections follow the
      // contributors' order.
      val filesPerConnection = tables.groupBy { it.connectionName }

      for ((connectionName, tablesPerConnectionList) in filesPerConnection) {
        group.add(Separator.create(connectionName))
        for (table in tablesPerConnectionList) {
          group.add(InputCellTableAction(table, cell, editor))
        }
      }
    }
    // The attach-new-file entry is always last, after a plain separator.
    group.add(Separator.getInstance())
    group.add(JupyterAttachNewFileAction(editor, cell))

    // Preselects the entry for the file whose notebook-relative path matches the cell's metadata,
    // or a table action whose cell is this cell.
    val preselectCondition = Condition<AnAction> { action ->
      if (action is InputCellFileAction && action.notebookRelativizedFilePath == cell.dataInputMetadata?.notebookRelativedFilePath) return@Condition true
      if (action is InputCellTableAction && action.cell == cell) return@Condition true
      return@Condition false
    }

    // No title; speed search lets the user filter entries by typing.
    val popup = JBPopupFactory.getInstance().createActionGroupPopup(
      null,
      group,
      dataContext,
      JBPopupFactory.ActionSelectionAid.SPEEDSEARCH,
      true,
      null,
      -1,
      preselectCondition,
      null
    )
    return popup
  }

  /**
   * update() and the component code run on the UI thread.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.EDT
}
