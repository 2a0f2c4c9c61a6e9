/*
 * Panel that first shows a hyperlink and builds its real content only on demand. A click, or
 * autoload once the panel has a parent, queues a background task that runs loader. The result then
 * replaces the link on the EDT. Indicators of running loads are tracked so that clear and
 * component replacement can cancel them. A disposable result is registered under the panel and
 * disposed when replaced. clear and dispose put the link back.
 */
package com.intellij.profiler.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.ui.AncestorListenerAdapter
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.HyperlinkLabel
import com.intellij.ui.components.panels.OpaquePanel
import com.intellij.util.ui.EDT
import com.intellij.util.ui.EmptyIcon
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.components.BorderLayoutPanel

import java.awt.GridBagLayout
import java.util.concurrent.CopyOnWriteArrayList

import javax.swing.JComponent
import javax.swing.event.AncestorEvent

import org.jetbrains.annotations.Nls

open class LazyPanel<T : JComponent>(
  val project: Project?,
  @Nls val text: String,
  val isCancellable: Boolean = true,
  val isAutoloadEnable: Boolean = false,
  val isRegisterDisposable: Boolean = true,
  val loader: (ProgressIndicator) -> T
) : BorderLayoutPanel(), Disposable {
  /**
   * The old component is disposed only when isRegisterDisposable is set, it differs from the new
   * one and it is Disposable. Pending loads are cancelled first. The finally block stores the new
   * value even if disposal throws.
   */
  private var component: T? = null
    set(value) {
      try {
        val old = field
        if (isRegisterDisposable && old !== value && old is Disposable) {
          running.forEach { it.cancel() }
          Disposer.dispose(old)
        }
      }
      finally {
        field = value
      }
    }

  private val link: HyperlinkLabel = createHyperLink()
  private var loaded: Boolean = false
  /**
   * Fires only once: it loads without moving focus and then unregisters itself.
   */
  private val ancestorListener = object : AncestorListenerAdapter() {
    override fun ancestorAdded(event: AncestorEvent) {
      runLoader(false)
      removeAncestorListener(this)
    }
  }
  /**
   * Indicators are added and removed on the background thread while the EDT iterates over them to
   * cancel, so a copy-on-write list is used.
   */
  private val running = CopyOnWriteArrayList<ProgressIndicator>()

  init {
    background = BACKGROUND
    addToCenter(wrapLink(link))
    if (isAutoloadEnable) loadLaterIfNeeded()
  }

  /**
   * If the panel is already attached it loads now, otherwise it waits for the ancestor listener.
   * The contains check keeps that listener from being added twice.
   */
  private fun loadLaterIfNeeded() {
    EDT.assertIsEdt()
    if (parent != null) runLoader(false)
    else if (!ancestorListeners.contains(ancestorListener)) addAncestorListener(ancestorListener)
  }

  /**
   * When detached, this returns true without loading, and the deferred load ignores focusAfter.
   */
  fun loadLater(focusAfter: Boolean = true): Boolean = if (parent != null) runLoader(focusAfter)
  else {
    loadLaterIfNeeded()
    true
  }

  private fun createHyperLink(): HyperlinkLabel {
    val link = HyperlinkLabel(text)
    link.icon = EmptyIcon.ICON_16

    link.isFocusable = true
    link.addFocusListener(LinkFocusBorder(link))
    link.addKeyListener(LinkKeyboardClick(link))
    link.addHyperlinkListener { runLoader() }

    return link
  }

  private fun runLoader(focusAfter: Boolean = true): Boolean {
    // A disabled panel queues nothing and reports false. The task disables the panel while it
    // loads.
    if (!isEnabled) return false
    val task = object : Task.Backgroundable(project, text, isCancellable) {

      override fun run(indicator: ProgressIndicator) {
        // The previous enabled state is restored on cancellation or failure, so the link can be
        // clicked again.
        val wasEnable = isEnabled
        isEnabled = false

        link.icon = AnimatedIcon.Default()
        val childComponent = try {
          running += indicator
          loader(indicator).apply {
            // If the panel was disposed while loading, the result is treated as cancelled.
            // Otherwise a disposable result is tied to the panel's lifetime.
            if (Disposer.isDisposed(this@LazyPanel)) throw ProcessCanceledException()
            else if (isRegisterDisposable && this is Disposable) Disposer.register(this@LazyPanel, this)
          }
        } catch (e: ProcessCanceledException) {
          isEnabled = wasEnable
          return
        } catch (e: Throwable) {
          isEnabled = wasEnable
          throw e
        } finally {
          running -= indicator
          loaded = true
          link.icon = EmptyIcon.ICON_16
        }

        // The assertion expects only the link wrapper to be present. Assigning component last
        // disposes any earlier content through the setter.
        UIUtil.invokeLaterIfNeeded {
          assert(componentCount == 1)
          isEnabled = true
          removeAll()
          addToCenter(childComponent)
          revalidate()
          repaint()
          // Focus goes to the panel's parent, not to the new child.
          if (focusAfter) parent?.let { IdeFocusManager.findInstance().requestFocus(it, true) }
          component = childComponent
        }
      }
    }
    task.queue()
    return true
  }

  private fun wrapLink(link: HyperlinkLabel): OpaquePanel = OpaquePanel(GridBagLayout()).apply {
    add(link)
  }

  override fun setEnabled(enabled: Boolean) {
    super.setEnabled(enabled)
    link.isEnabled = enabled
    // Re-enabling resets the icon, which clears the spinner set during loading.
    if (enabled) link.icon = EmptyIcon.ICON_16
  }

  /**
   * Setting component to null disposes the old content under the setter's rules.
   */
  fun clear() {
    running.forEach { it.cancel() }
    removeAll()
    addToCenter(wrapLink(link))
    revalidate()
    repaint()
    component = null
  }

  override fun dispose() = clear()
}
