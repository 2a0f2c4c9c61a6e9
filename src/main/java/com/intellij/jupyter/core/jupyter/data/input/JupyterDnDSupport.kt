package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.ide.dnd.DnDEvent
import com.intellij.openapi.editor.impl.EditorImpl
import java.awt.Graphics
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.io.File
import javax.swing.JComponent
import javax.swing.plaf.basic.BasicPanelUI

/** The files carried by a drag, or none when it carries something else. */
internal fun DnDEvent.extractFilesFromDnDEvent(): List<File> {
  // Drags carrying anything other than a Transferable give no files.
  val transferable = attachedObject as? Transferable ?: return emptyList()
  // Checked first because getTransferData throws for a flavor the drag lacks.
  if (!transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) return emptyList()
  // Non-File elements are dropped.
  return (transferable.getTransferData(DataFlavor.javaFileListFlavor) as? List<*>).orEmpty().filterIsInstance<File>()
}

/** Paints the data-input toolbar as a rounded strip in the editor's background colour. */
internal class DndToolBarPanelUI(private val editor: EditorImpl) : BasicPanelUI() {
  override fun paint(g: Graphics, c: JComponent) {
    g.color = editor.contentComponent.background
    // Fills the whole component with 8-pixel corner arcs and no border.
    g.fillRoundRect(0, 0, c.width, c.height, 8, 8)
  }
}
