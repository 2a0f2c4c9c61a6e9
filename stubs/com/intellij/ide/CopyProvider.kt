// Stand-in for the host platform's copy provider: what Copy does in a component.
package com.intellij.ide

import com.intellij.openapi.actionSystem.ActionUpdateThreadAware
import com.intellij.openapi.actionSystem.DataContext

interface CopyProvider : ActionUpdateThreadAware {
  fun performCopy(dataContext: DataContext)
  fun isCopyEnabled(dataContext: DataContext): Boolean
  fun isCopyVisible(dataContext: DataContext): Boolean
}
