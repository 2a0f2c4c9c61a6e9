/*
 * Shows one profiling session in a tool window tab and swaps the tab's content as the session's
 * state changes. An error, reading data, or any other state before the data is ready shows a
 * centered label; a ready state shows the data's own component. Each change is applied on the EDT.
 */
package com.intellij.profiler

import com.intellij.openapi.util.Disposer
import com.intellij.profiler.api.DataReady
import com.intellij.profiler.api.ProfilerError
import com.intellij.profiler.api.ProfilerProcess
import com.intellij.profiler.api.ProfilerState
import com.intellij.profiler.api.ReadingData
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory
import com.intellij.util.ui.UIUtil
import javax.swing.JLabel
import javax.swing.SwingConstants

/** The tab of a running profiling session: its state until the data is ready, then the views of the data. */
class ProfilerProcessPanel(val profilerProcess: ProfilerProcess<*>, override val tabName: String) : AbstractProfilerToolWindowPanel() {
  override val content: Content = ContentFactory.getInstance().createContent(this, tabName, true)
  override val time: Long get() = profilerProcess.attachedTimestamp

  init {
    // Registering the process under the panel means it is disposed together with the panel, which
    // onPanelAdd ties to the closing of the tab.
    Disposer.register(this, profilerProcess)
    // The state the process is in now is shown at once, so the tab has content before any change
    // is reported.
    show(profilerProcess.state)
    profilerProcess.addStateChangedListener { _, newState -> UIUtil.invokeLaterIfNeeded { show(newState) } }
  }

  private fun show(state: ProfilerState) {
    when (state) {
      is DataReady -> setContent(state.data.createTopLevelComponent(profilerProcess.project, this))
      is ProfilerError -> setContent(JLabel(profilerMessage("profiler.state.error.0", state.reason), SwingConstants.CENTER))
      // ReadingData is matched as a value, not by type; other states, such as attached, go to the
      // last branch.
      ReadingData -> setContent(JLabel(profilerMessage("profiler.state.reading"), SwingConstants.CENTER))
      else -> setContent(JLabel(profilerMessage("profiler.state.attached"), SwingConstants.CENTER))
    }
  }
}
