// Stand-in for the AI plug-in's bridge to notebook AI agents; registered only by that plug-in, which is not installed here.
package com.intellij.dataspell.llm

import com.intellij.openapi.project.Project

interface DSAiActionsManager {
  fun isDataWranglerAgentActionAvailable(project: Project): Boolean

  fun invokeDataWranglerAgent(project: Project)

  suspend fun invokeLetsPlotAgent(project: Project)
}
