// Stand-in for the host platform's popup base class: a borderless window holding the content (headless: content only).
package com.intellij.ui.popup

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.PopupShowOptionsBuilder
import com.intellij.ui.awt.AnchoredPoint
import java.awt.BorderLayout
import java.awt.GraphicsEnvironment
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JWindow
import org.jetbrains.annotations.TestOnly

open class WizardPopup(val project: Project?) : Disposable {
  companion object {
    private val shown = CopyOnWriteArrayList<WizardPopup>()

    /**
     * The popups that are open now, oldest first, as the host's popup stack holds them.
     */
    @TestOnly
    fun getOpenPopups(): List<WizardPopup> = shown.toList()
  }

  private val root = JPanel(BorderLayout())
  private var window: JWindow? = null
  private var focusComponent: JComponent? = null

  var isDisposed: Boolean = false
    private set

  val isVisible: Boolean
    get() = shown.contains(this)

  fun getContent(): JComponent = root

  protected fun setContent(content: JComponent) {
    root.removeAll()
    root.add(content, BorderLayout.CENTER)
  }

  protected fun setPreferredFocusedComponent(component: JComponent) {
    focusComponent = component
  }

  fun show(options: PopupShowOptionsBuilder) {
    if (isDisposed || isVisible) return
    shown.add(this)
    if (GraphicsEnvironment.isHeadless()) {
      // Without a screen the content is made displayable, so it counts as showing.
      root.addNotify()
      return
    }
    window = JWindow().apply {
      contentPane.add(root)
      pack()
      val point = options.componentPoint?.getScreenPoint()
      if (point != null) {
        val dx = if (options.popupAnchor == AnchoredPoint.Anchor.CENTER) width / 2 else 0
        val dy = if (options.popupAnchor == AnchoredPoint.Anchor.CENTER) height / 2 else 0
        setLocation(point.x - dx, point.y - dy)
      }
      else {
        setLocationRelativeTo(null)
      }
      isVisible = true
      focusComponent?.requestFocusInWindow()
    }
  }

  override fun dispose() {
    if (isDisposed) return
    isDisposed = true
    shown.remove(this)
    window?.dispose()
    window = null
    if (root.parent == null) root.removeNotify()
  }
}
