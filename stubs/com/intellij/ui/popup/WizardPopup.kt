// Stand-in for the host platform's popup base class: a borderless window holding the content, closed by Escape or a click outside (headless: content only).
package com.intellij.ui.popup

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.PopupShowOptionsBuilder
import com.intellij.openapi.util.Disposer
import com.intellij.ui.awt.AnchoredPoint
import java.awt.AWTEvent
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import java.awt.Toolkit
import java.awt.event.AWTEventListener
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JWindow
import javax.swing.SwingUtilities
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

  /** The window takes the size its content asks for, whenever the content changes. */
  private val root = object : JPanel(BorderLayout()) {
    override fun invalidate() {
      super.invalidate()
      window?.let { w -> SwingUtilities.invokeLater { if (w.isDisplayable && w.size != w.preferredSize) w.pack() } }
    }
  }
  private var window: JWindow? = null
  /** Closes the popup on a click outside its window, as the host's popups do. */
  private val clickOutside = AWTEventListener { e ->
    val w = window
    if (e.id == MouseEvent.MOUSE_PRESSED && w != null && !SwingUtilities.isDescendingFrom(e.source as? Component, w)) Disposer.dispose(this)
  }
  /** Escape closes the newest popup, wherever the focus is, as the host's popups do. */
  private val escape = KeyEventDispatcher { e ->
    (e.id == KeyEvent.KEY_PRESSED && e.keyCode == KeyEvent.VK_ESCAPE && window != null && shown.lastOrNull() === this).also { if (it) Disposer.dispose(this) }
  }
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
    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(escape)
    window = JWindow(KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow ?: Frame.getFrames().firstOrNull { it.isShowing }).apply {
      contentPane.add(root)
      Toolkit.getDefaultToolkit().addAWTEventListener(clickOutside, AWTEvent.MOUSE_EVENT_MASK)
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
    Toolkit.getDefaultToolkit().removeAWTEventListener(clickOutside)
    KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(escape)
    window?.dispose()
    window = null
    if (root.parent == null) root.removeNotify()
  }
}
