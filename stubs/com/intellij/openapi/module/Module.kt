// Stand-in for the host platform's modules: a named module file of a project; projects opened by the launcher have none.
package com.intellij.openapi.module

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

class Module(val name: String, val moduleNioFile: Path)

@Service(Service.Level.PROJECT)
class ModuleManager(private val project: Project) {
  /**
   * Nothing ever adds to this list, so modules is always empty.
   */
  private val list = CopyOnWriteArrayList<Module>()

  val modules: Array<Module> get() = list.toTypedArray()

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ModuleManager = project.service()
  }
}
