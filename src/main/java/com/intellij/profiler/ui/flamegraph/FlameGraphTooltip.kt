/*
 * Shows a popup with a caller-built component for the flame graph node under the mouse, optionally
 * after a delay read from the registry. Each mouse move calls show; a component is built only when
 * the node's content differs by identity from the last one. When a delay is set and the tooltip is
 * idle, show schedules a ShowTooltipWhenIdleRequest on an Alarm instead of showing. That request
 * later calls show again with the idle flag cleared. hide, which also runs on focus loss, resets
 * the popup, idle flag, cached component and pending request, so the next node waits out the delay
 * again.
 */
package com.intellij.profiler.ui.flamegraph

import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.registry.RegistryManager
import com.intellij.openapi.util.registry.RegistryValue
import com.intellij.openapi.util.registry.RegistryValueListener
import com.intellij.profiler.ui.MainCallTreeDataComponent
import com.intellij.ui.ComponentUtil
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.components.panels.NonOpaquePanel
import com.intellij.util.Alarm
import com.intellij.util.ui.JBUI

import java.awt.Point
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent

import javax.swing.JComponent
import javax.swing.SwingUtilities

abstract class FlameGraphTooltip<T : Any>(
  val panel: FlameGraphPanel<T>,
) {
  private val tooltipComponent = NonOpaquePanel().apply {
    border = JBUI.Borders.empty(8, 12)
  }
  private var popup: JBPopup? = null
  /**
   * Gap between cursor and tooltip, one and a half rows; a rowHeight of 20 gives 30 px.
   */
  private val verticalMargin = 3 * panel.rowHeight / 2
  /**
   * When the cursor is within this many pixels (five rows) of the visible bottom, updatePosition
   * places the tooltip above the cursor instead of below.
   */
  private val bottomLine = 5 * panel.rowHeight

  private var lastComponent: Pair<T, JComponent>? = null
  /**
   * Holds the real time only while delayMillis > 0; otherwise it stays 0, like currentTime in
   * show.
   */
  private var newNodeEncounteredTime: Long = 0

  private var delayMillis = 0
  private val delayMillisRegistryValue = RegistryManager.getInstance().get("idea.profiler.flamegraph.tooltip.delay.millis")

  // Fires the delayed tooltip requests; bound to the panel's lifetime
  private val showTooltipWhenIdle = object : Alarm(panel) {}
  private var showTooltipWhenIdleRequest: ShowTooltipWhenIdleRequest<T>? = null
  private val fastMovementRegistryValue = RegistryManager.getInstance().get("idea.profiler.flamegraph.tooltip.fast.movement.millis")
  /**
   * True until a popup is actually shown; while true, a new node goes through the delayed path.
   */
  private var isIdleState = true

  init {
    delayMillis = delayMillisRegistryValue.asInteger()
    delayMillisRegistryValue.addListener(object : RegistryValueListener {
      override fun afterValueChanged(value: RegistryValue) {
        delayMillis = value.asInteger()
      }
    }, panel)
    panel.addFocusListener(object : FocusAdapter() {
      override fun focusLost(e: FocusEvent) {
        hide()
      }
    })
  }

  abstract fun createComponent(content: T): JComponent?

  fun show(mouseCursor: Point, node: FlameGraphNode<T>) {
    // Nothing is shown while the panel's window lacks focus.
    if (ComponentUtil.getWindow(panel)?.isFocused != true) return
    var currentTime: Long = 0
    if (delayMillis > 0) {
      currentTime = System.currentTimeMillis()
    }
    var addToComponent = true

    val content = node.content
    // Compared by identity, so equal but distinct content objects still rebuild the component.
    if (lastComponent?.first !== content) {
      val newComponent = createComponent(content) ?: return
      if (delayMillis > 0) {
        // In the idle state the popup is deferred: the request calls show again after delayMillis,
        // and by then the content matches lastComponent.
        if (isIdleState) {
          addToComponent = false
          showTooltipWhenIdle.cancelAllRequests()
          ShowTooltipWhenIdleRequest(this, node, mouseCursor)
            .also {
              showTooltipWhenIdle.addRequest(it, delayMillis)
              showTooltipWhenIdleRequest = it
            }
        }
        else if (currentTime - newNodeEncounteredTime <= fastMovementRegistryValue.asInteger()) {
          hide()
          addToComponent = false
        }
      }
      newNodeEncounteredTime = currentTime
      tooltipComponent.removeAll()
      tooltipComponent.add(newComponent)
      tooltipComponent.revalidate()
      lastComponent = node.content to newComponent
    }
    else if (isIdleState && currentTime - newNodeEncounteredTime < delayMillis) {
      showTooltipWhenIdleRequest?.mouseCursor = mouseCursor
      addToComponent = false
    }
    if (!addToComponent) {
      return
    }

    isIdleState = false
    updatePosition(mouseCursor)
    val tooltipPopup = popup ?: createPopup().also {
      popup = it
    }
    tooltipPopup.setSize(tooltipComponent.preferredSize)

    if (!tooltipPopup.isVisible) {
      tooltipPopup.show(RelativePoint.fromScreen(mouseCursor))
    }
    else tooltipPopup.setLocation(mouseCursor)
  }

  private fun updatePosition(point: Point) {
    val width = tooltipComponent.preferredSize.width
    // Mutates the caller's point: for example, x 100 becomes 111; with width 300 and visible right
    // edge 350, 411 overflows, so x becomes 50 if 300 fits the allowed width.
    point.x += HORIZONTAL_SPACING
    val panelRightX = panel.visibleRect.x + panel.visibleRect.width
    if (point.x + width > panelRightX) {
      val maxAllowedWidth = ComponentUtil.getParentOfType(MainCallTreeDataComponent::class.java, panel)?.width ?: panel.width
      if (width <= maxAllowedWidth) {
        point.x = panelRightX - width
      }
    }
    // With rowHeight 20, visible y 0 and height 400, a cursor at y 320 gives 320 + 100 > 400, so
    // the tooltip goes above at 320 - 30 - its height.
    if (point.y - panel.visibleRect.y + bottomLine > panel.visibleRect.height) {
      point.y -= verticalMargin + tooltipComponent.preferredSize.height
    }
    else {
      point.y += verticalMargin
    }
    // The point is converted to screen coordinates, which show then passes to the popup.
    SwingUtilities.convertPointToScreen(point, panel)
  }

  private fun createPopup(): JBPopup {
    return JBPopupFactory.getInstance()
      .createComponentPopupBuilder(tooltipComponent, null)
      .setCancelOnClickOutside(false)
      .setCancelOnWindowDeactivation(true)
      .setCancelOnOtherWindowOpen(true)
      .setCancelCallback {
        // Clearing the field lets the next show build a fresh popup; returning true lets the
        // cancel proceed.
        popup = null
        true
      }
      .setShowShadow(true)
      .createPopup()
  }

  fun hide() {
    popup?.cancel()
    popup = null
    isIdleState = true
    lastComponent = null
    showTooltipWhenIdleRequest = null
    showTooltipWhenIdle.cancelAllRequests()
  }

  private class ShowTooltipWhenIdleRequest<T : Any>(
    val tooltip: FlameGraphTooltip<T>,
    val node: FlameGraphNode<T>,
    var mouseCursor: Point
  ) : () -> Unit {
    /**
     * Clearing the idle flag first makes show take its immediate path instead of scheduling again.
     */
    override fun invoke() {
      tooltip.isIdleState = false
      tooltip.show(mouseCursor, node)
    }
  }

  companion object {
    private const val HORIZONTAL_SPACING = 11
  }
}
