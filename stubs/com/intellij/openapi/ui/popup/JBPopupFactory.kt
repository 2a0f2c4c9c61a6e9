// Stand-in for the host platform's popups: an action list in a Swing popup menu.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.util.Condition
import java.awt.Component
import javax.swing.JPopupMenu

class JBPopup internal constructor(val actions: List<AnAction>, val preselected: AnAction?, private val dataContext: DataContext) {
  private var component: javax.swing.JComponent? = null
  private var title: String? = null
  private var window: javax.swing.JDialog? = null
  private var size: java.awt.Dimension? = null

  /** A popup that shows [content] in a window of its own. */
  internal constructor(content: javax.swing.JComponent, title: String?) : this(emptyList(), null, DataContext.EMPTY_CONTEXT) {
    component = content
    this.title = title
  }

  val content: javax.swing.JComponent get() = component ?: menu
  var isDisposed: Boolean = false
    private set
  val isVisible: Boolean get() = window?.isVisible == true

  fun canClose(): Boolean = true

  fun setSize(size: java.awt.Dimension) {
    this.size = size
    window?.size = size
  }

  /** Shows the content at [point]; without a display nothing is drawn. */
  fun show(point: com.intellij.ui.awt.RelativePoint) {
    if (java.awt.GraphicsEnvironment.isHeadless() || !point.isOnScreen && !point.component.isShowing) return
    val owner = if (point.isOnScreen) java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
                else javax.swing.SwingUtilities.getWindowAncestor(point.component)
    window = javax.swing.JDialog(owner, title).also {
      it.focusableWindowState = requestFocus
      it.contentPane.add(content)
      it.pack()
      size?.let { s -> it.size = s }
      it.location = point.screenPoint
      it.isVisible = true
    }
  }

  fun setLocation(screenPoint: java.awt.Point) {
    window?.location = screenPoint
  }

  internal var cancelCallback: (() -> Boolean)? = null

  /** Whether the popup's window takes the focus when shown. */
  internal var requestFocus = true

  fun cancel() {
    cancelCallback?.invoke()
    window?.dispose()
    isDisposed = true
  }

  fun closeOk(e: java.awt.event.InputEvent?) = cancel()

  private val menu = JPopupMenu().apply {
    for (action in actions) {
      if (action is Separator) { addSeparator(); continue }
      add(action.templatePresentation.text ?: "").addActionListener { choose(action) }
    }
  }

  /** Runs [action] as if it was picked from the list. */
  fun choose(action: AnAction) {
    menu.isVisible = false
    ActionUtil.invokeAction(action, dataContext, "Popup", null, null)
  }

  fun showUnderneathOf(component: Component) {
    if (component.isShowing) menu.show(component, 0, component.height)
  }
}

class JBPopupFactory private constructor() {
  enum class ActionSelectionAid { NUMBERING, ALPHA_NUMBERING, SPEEDSEARCH, MNEMONICS }

  fun createActionGroupPopup(
    title: String?, actionGroup: ActionGroup, dataContext: DataContext, selectionAid: ActionSelectionAid?,
    showDisabledActions: Boolean, disposeCallback: Runnable?, maxRowCount: Int, preselectCondition: Condition<in AnAction>?,
    actionPlace: String?,
  ): JBPopup {
    // Title, selection aid, disabled-action handling, dispose callback, row limit and place are
    // ignored in this stub, unlike the host platform, which uses each.
    val actions = actionGroup.getChildren(null).toList()
    return JBPopup(actions, actions.firstOrNull { preselectCondition?.value(it) == true }, dataContext)
  }

  /**
   * The preferred focus component is ignored here, while the host platform focuses it when the
   * popup shows.
   */
  fun createComponentPopupBuilder(content: javax.swing.JComponent, preferableFocusComponent: javax.swing.JComponent?): ComponentPopupBuilder =
    ComponentPopupBuilder(content)

  companion object {
    private val INSTANCE = JBPopupFactory()

    @JvmStatic
    fun getInstance(): JBPopupFactory = INSTANCE
  }
}
