// Stand-in for the host platform's project helpers.
package com.intellij.openapi.project

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager

object ProjectUtil {
  @JvmStatic
  fun getModules(project: Project): List<Module> = ModuleManager.getInstance(project).modules.toList()
}
