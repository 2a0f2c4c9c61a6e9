// Stand-in for the host platform's coroutine launcher tied to a component being on screen.
package com.intellij.util.ui

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import java.awt.event.HierarchyEvent
import java.awt.event.HierarchyListener
import javax.swing.JComponent
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Runs [block] on the Swing thread each time the component's place in the UI comes on screen, and cancels it when that place
 * leaves the screen. The place is on screen while the component is displayable and its parent is showing; the component's own
 * visibility does not count, so the block may hide and show the component itself.
 */
fun JComponent.launchOnShow(
  debugName: String,
  context: CoroutineContext = EmptyCoroutineContext,
  block: suspend CoroutineScope.() -> Unit,
): Job {
  val component = this
  fun placeShowing() = component.isDisplayable && (component.parent?.isShowing ?: true)
  val showing = MutableStateFlow(placeShowing())
  val listener = HierarchyListener { e ->
    if (e.changeFlags and (HierarchyEvent.SHOWING_CHANGED or HierarchyEvent.DISPLAYABILITY_CHANGED).toLong() != 0L) {
      showing.value = placeShowing()
    }
  }
  component.addHierarchyListener(listener)
  val job = ApplicationManager.getApplication().coroutineScope.launch(Dispatchers.EDT + CoroutineName(debugName) + context) {
    showing.collectLatest { if (it) block() }
  }
  job.invokeOnCompletion { component.removeHierarchyListener(listener) }
  return job
}
