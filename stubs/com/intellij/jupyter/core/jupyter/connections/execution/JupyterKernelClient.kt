// Stand-in for the notebook kernel's client: no notebook server runs on this machine, so every run ends as "no kernel".
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/**
 * Sends code to the notebook's kernel. Kernels are served by a Jupyter server, and none runs on this machine:
 * every request ends as [JupyterExecutionStatus.NO_KERNEL], with no output.
 */
@Service(Service.Level.PROJECT)
class JupyterKernelClient(private val project: Project) {
  fun execute(code: String): JupyterExecutionStatus = JupyterExecutionStatus.NO_KERNEL

  companion object {
    fun getInstance(project: Project): JupyterKernelClient = project.service()
  }
}
