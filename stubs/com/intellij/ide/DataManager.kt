// Stand-in for the host platform's data manager: a component's data context comes from the UI data providers around it.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.UiDataProvider
import java.awt.Component

class DataManager private constructor() {
  /** Data of [component] and its parents; the innermost provider of a key wins. */
  fun getDataContext(component: Component?): DataContext = UiDataProvider.dataContextOf(component)

  companion object {
    private val INSTANCE = DataManager()

    @JvmStatic
    fun getInstance(): DataManager = INSTANCE
  }
}
