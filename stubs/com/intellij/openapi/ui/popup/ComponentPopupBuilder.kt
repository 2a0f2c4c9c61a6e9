// Stand-in for the host platform's builder of a popup that shows a component.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.project.Project
import java.awt.Dimension
import java.awt.event.KeyEvent
import javax.swing.JComponent

class ComponentPopupBuilder internal constructor(private val content: JComponent) {
  private var title: String? = null
  private var keyEventHandler: ((KeyEvent?) -> Boolean)? = null
  private var requestFocus = false

  /**
   * This setter and those for resizing, moving, cancelling on outside events, shadow and screen
   * bounds ignore their argument in this stub, unlike the host platform, which applies each
   * option.
   */
  fun setProject(project: Project?): ComponentPopupBuilder = this
  fun setRequestFocus(requestFocus: Boolean): ComponentPopupBuilder = apply { this.requestFocus = requestFocus }
  fun setResizable(resizable: Boolean): ComponentPopupBuilder = this
  fun setMovable(movable: Boolean): ComponentPopupBuilder = this
  fun setCancelOnClickOutside(cancel: Boolean): ComponentPopupBuilder = this
  fun setCancelOnWindowDeactivation(cancel: Boolean): ComponentPopupBuilder = this
  fun setCancelOnOtherWindowOpen(cancel: Boolean): ComponentPopupBuilder = this
  fun setShowShadow(show: Boolean): ComponentPopupBuilder = this

  /** [callback] runs when the popup is cancelled. */
  fun setCancelCallback(callback: () -> Boolean): ComponentPopupBuilder = apply { cancelCallback = callback }
  private var cancelCallback: (() -> Boolean)? = null
  fun setLocateWithinScreenBounds(within: Boolean): ComponentPopupBuilder = this
  fun setMinSize(size: Dimension?): ComponentPopupBuilder = apply { size?.let { content.minimumSize = it } }
  fun setTitle(title: String?): ComponentPopupBuilder = apply { this.title = title }

  /** Key presses in the content go to [handler] first. */
  fun setKeyEventHandler(handler: (KeyEvent?) -> Boolean): ComponentPopupBuilder = apply { keyEventHandler = handler }

  fun createPopup(): JBPopup {
    val popup = JBPopup(content, title)
    popup.cancelCallback = cancelCallback
    popup.requestFocus = requestFocus
    keyEventHandler?.let { handler ->
      java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher { e ->
        !popup.isDisposed && e.id == KeyEvent.KEY_PRESSED && javax.swing.SwingUtilities.isDescendingFrom(e.component, content) && handler(e)
      }
    }
    return popup
  }
}
