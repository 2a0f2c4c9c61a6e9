// Stand-in for the host platform's diff viewer: two texts side by side in Swing text areas.
package com.intellij.diff

import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.GridLayout
import java.awt.Window
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea

/** A text shown in a diff. */
class DocumentContent(val text: String)

class DiffContentFactory {
  fun create(text: String): DocumentContent = DocumentContent(text)

  companion object {
    private val INSTANCE = DiffContentFactory()

    @JvmStatic
    fun getInstance(): DiffContentFactory = INSTANCE
  }
}

/** Shows the request it is given. */
class DiffRequestPanel {
  val component: JComponent = JPanel(GridLayout(1, 2))

  /**
   * Plain text in both panes; the platform's diff viewer also highlights the lines that differ.
   */
  fun setRequest(request: SimpleDiffRequest) {
    component.removeAll()
    for ((content, title) in request.contents.zip(request.contentTitles)) {
      component.add(JPanel(BorderLayout()).apply {
        add(JLabel(title), BorderLayout.NORTH)
        add(JScrollPane(JTextArea(content.text).apply { isEditable = false }), BorderLayout.CENTER)
      })
    }
    component.revalidate()
  }
}

class DiffManager {
  /**
   * All three arguments are ignored; the platform disposes the panel together with parent.
   */
  fun createRequestPanel(project: Project?, parent: Disposable, window: Window?): DiffRequestPanel = DiffRequestPanel()

  companion object {
    private val INSTANCE = DiffManager()

    @JvmStatic
    fun getInstance(): DiffManager = INSTANCE
  }
}
