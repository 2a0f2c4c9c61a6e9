// Stand-in for the host notebook editor's cell views: components that a plug-in shows over the cells of an editor.
package com.intellij.notebooks.visualization.ui

import com.intellij.ide.dnd.DnDEvent
import com.intellij.ide.dnd.DnDNativeTarget
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.Editor
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager
import java.awt.dnd.DnDConstants
import java.awt.dnd.DropTarget
import java.awt.dnd.DropTargetAdapter
import java.awt.dnd.DropTargetDragEvent
import java.awt.dnd.DropTargetDropEvent
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.HierarchyEvent
import javax.swing.JComponent
import javax.swing.SwingUtilities
import javax.swing.text.JTextComponent

object EditorCellViews {
  /**
   * While [editor] is shown, lays the component that [factory] gives for a cell at the end of the cell's first line; the
   * components are made anew after each change of the document or size. One that is a [DnDNativeTarget] takes the files dropped on it.
   */
  fun install(editor: Editor, factory: (EditorCell) -> JComponent?) {
    val text = editor.contentComponent as? JTextComponent ?: return
    val views = mutableListOf<JComponent>()
    fun refresh() {
      views.forEach(text::remove)
      views.clear()
      val lines = text.document.defaultRootElement
      if (text.isShowing) for (interval in NotebookCellLines.get(editor).intervals) {
        val line = lines.getElement(interval.lines.first) ?: continue
        val at = text.modelToView2D(line.startOffset) ?: continue
        val view = factory(EditorCell(interval)) ?: continue
        val x = text.modelToView2D(maxOf(line.startOffset, line.endOffset - 1)).bounds.maxX.toInt() + 16
        view.setLocation(x, at.bounds.y)
        (view as? DnDNativeTarget)?.let { view.dropTarget = DropTarget(view, dropOn(it)) }
        text.add(view)
        views.add(view)
      }
      text.revalidate()
      text.repaint()
    }
    // The views keep their places and take the size they ask for, also after their content changes.
    text.layout = object : LayoutManager {
      override fun layoutContainer(parent: Container) = views.forEach { it.size = it.preferredSize }
      override fun preferredLayoutSize(parent: Container): Dimension = parent.size
      override fun minimumLayoutSize(parent: Container): Dimension = parent.size
      override fun addLayoutComponent(name: String?, comp: Component?) = Unit
      override fun removeLayoutComponent(comp: Component?) = Unit
    }
    editor.document.addDocumentListener { SwingUtilities.invokeLater(::refresh) }
    text.addHierarchyListener { if (it.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong() != 0L) SwingUtilities.invokeLater(::refresh) }
    text.addComponentListener(object : ComponentAdapter() {
      override fun componentResized(e: ComponentEvent) = refresh()
    })
  }

  private fun dropOn(target: DnDNativeTarget) = object : DropTargetAdapter() {
    override fun dragOver(e: DropTargetDragEvent) {
      val event = DnDEvent(e.transferable)
      if (!target.update(event) && event.isDropPossible) e.acceptDrag(DnDConstants.ACTION_COPY) else e.rejectDrag()
    }

    override fun drop(e: DropTargetDropEvent) {
      e.acceptDrop(DnDConstants.ACTION_COPY)
      target.drop(DnDEvent(e.transferable))
      e.dropComplete(true)
    }
  }
}
