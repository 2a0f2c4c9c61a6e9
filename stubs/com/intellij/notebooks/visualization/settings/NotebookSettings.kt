// Stand-in for the host notebook editor's settings, kept in memory.
package com.intellij.notebooks.visualization.settings

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

@Service(Service.Level.APP)
class NotebookSettings {
  var maxOutputHeight: Int = 500

  companion object {
    fun getInstance(): NotebookSettings = service()
  }
}
