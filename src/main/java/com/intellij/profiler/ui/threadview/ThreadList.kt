/*
 * Builds the side panel that lists profiled threads, backed by the synchronizer's shared list
 * model and drawn by a renderer over the synchronizer's thread data. Whether the panel is shown is
 * read from and written to the stored thread list settings, so the choice outlives the component.
 * Construction installs the cell renderer, speed search, registration with the synchronizer and
 * the context popup, then wraps the list in a scroll pane.
 */
package com.intellij.profiler.ui.threadview

import com.intellij.openapi.project.Project
import com.intellij.profiler.CommonProfilerUISettings
import com.intellij.profiler.model.AllThreadsMerged
import com.intellij.profiler.model.JVMThread
import com.intellij.profiler.model.NativeThread
import com.intellij.profiler.model.ThreadInfo
import com.intellij.profiler.statistics.FusAwareThreadListSpeedSearchListener
import com.intellij.profiler.ui.ProfilerTabComponentNameWithId
import com.intellij.ui.ListSpeedSearch
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.components.JBList
import com.intellij.util.ui.components.BorderLayoutPanel

class ThreadList(
  val synchronizer: ThreadListSynchronizer,
  project: Project? = null,
  componentId: ProfilerTabComponentNameWithId? = null
) : BorderLayoutPanel() {

  val list: JBList<UIVisibleThreadInfo> = JBList(synchronizer.listModel)

  private val renderer = ThreadInfoRenderer(synchronizer.uiThreads)
  private val actionsPopup = ThreadListActionsPopup(this)

  private val uiOptions = CommonProfilerUISettings.getInstance().state.threadListOptions

  /**
   * Visibility is answered from the stored option rather than Swing's own flag; setVisible below
   * keeps both in step.
   */
  override fun isVisible(): Boolean = uiOptions.show

  override fun setVisible(aFlag: Boolean) {
    super.setVisible(aFlag)
    uiOptions.show = aFlag
  }

  init {
    // Routed through setVisible so the Swing flag matches the stored option from the start.
    isVisible = uiOptions.show
    list.setCellRenderer(renderer.listCellRenderer())

    // Typed search text is matched against the renderer's search string; the usage listener is
    // attached only when both project and componentId are given.
    val speedSearch = ListSpeedSearch.installOn(list) { renderer.speedSearchText(it) }
    if (project != null && componentId != null) {
      speedSearch.addChangeListener(FusAwareThreadListSpeedSearchListener(project, componentId))
    }
    list.expandableItemsHandler.isEnabled = false

    // The actions popup was created during field initialisation and took its copy of the model
    // before this registration.
    synchronizer.register(this)
    actionsPopup.registerMouseAdapterInList()

    addToCenter(ScrollPaneFactory.createScrollPane(list))
  }

  /**
   * Example: an unnamed JVM thread sorts after named JVM threads but before any NativeThread,
   * since kind is compared first.
   */
  companion object {
    // Orders by thread kind, puts unnamed threads last, then sorts by name and native id
    val comparator = compareBy(
      { thread: ThreadInfo ->
        when (thread) {
          is AllThreadsMerged -> 0
          is JVMThread -> 1
          is NativeThread -> 2
          else -> 3
        }
      }, { thread: ThreadInfo ->
        thread.name.isEmpty()
      }, { thread: ThreadInfo ->
        thread.name
      }, { thread: ThreadInfo ->
        thread.nativeId
      })
  }
}
