// Stand-in for the host platform's data manager: a component's data context comes from the UI data providers around it.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.UiDataProvider
import java.awt.Component

class DataManager private constructor() {
  /** Data of [component] and its parents; the innermost provider of a key wins. */
  fun getDataContext(component: Component?): DataContext {
    val values = HashMap<String, Any>()
    var current = component
    while (current != null) {
      (current as? UiDataProvider)?.uiDataSnapshot(object : DataSink {
        override fun <T : Any> set(key: DataKey<T>, data: T?) {
          if (data != null) values.putIfAbsent(key.name, data)
        }
      })
      current = current.parent
    }
    return DataContext { values[it] }
  }

  companion object {
    private val INSTANCE = DataManager()

    @JvmStatic
    fun getInstance(): DataManager = INSTANCE
  }
}
