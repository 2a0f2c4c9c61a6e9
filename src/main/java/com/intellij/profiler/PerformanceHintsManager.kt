/*
 * A project-level service that forwards profiler dump lifecycle events to the extensions
 * registered under EP_NAME. Each event is delivered only to listeners whose isAvailable returns
 * true, and the project and the caller's dumpKey are passed along.
 */
package com.intellij.profiler

import com.intellij.openapi.components.Service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.profiler.api.ProfilerData
import com.intellij.ui.content.ContentManagerEvent

@Service(Service.Level.PROJECT)
class PerformanceHintsManager(private val project: Project) {
  fun onProfilerDumpOpen(data: ProfilerData, dumpKey: Any) {
    EP_NAME.extensionList.asSequence().filter(PerformanceHintsManagerListener::isAvailable)
      .forEach { it.onProfilerDumpOpen(data, project, dumpKey) }
    // Line data is cleared only after every available listener has been called, so listeners must
    // read it during onProfilerDumpOpen.
    data.clearLineData()
  }

  fun onProfilerDumpClosed(dumpKey: Any) {
    EP_NAME.extensionList.asSequence().filter(PerformanceHintsManagerListener::isAvailable)
      .forEach { it.onProfilerDumpClosed(project, dumpKey) }
  }

  fun onProfilerDumpSelectionChange(dumpKey: Any, operation: ContentManagerEvent.ContentOperation) {
    val show =
      when (operation) {
        ContentManagerEvent.ContentOperation.add -> true
        ContentManagerEvent.ContentOperation.remove -> false
        // An undefined operation notifies no listener.
        ContentManagerEvent.ContentOperation.undefined -> return
      }
    EP_NAME.extensionList.asSequence().filter(PerformanceHintsManagerListener::isAvailable)
      .forEach { it.onProfilerDumpSelectionChange(project, dumpKey, show) }
  }

  fun onEventSelectionChange(dumpKey: Any, newEventName: String) {
    EP_NAME.extensionList.asSequence().filter(PerformanceHintsManagerListener::isAvailable)
      .forEach { it.onEventSelectionChange(project, dumpKey, newEventName) }
  }

  /**
   * Counts every registered extension, including those whose isAvailable would return false.
   */
  fun hasListeners(): Boolean = EP_NAME.extensionList.isNotEmpty()

  companion object {
    fun getInstance(project: Project): PerformanceHintsManager = project.getService(PerformanceHintsManager::class.java)

    val EP_NAME = ExtensionPointName.create<PerformanceHintsManagerListener>("com.intellij.profiler.performanceHints.listener")
  }
}
