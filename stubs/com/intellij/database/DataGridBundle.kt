// Stand-in for the data grid's message bundle.
package com.intellij.database

import com.intellij.DynamicBundle

object DataGridBundle : DynamicBundle("messages.DataGridBundle") {
  @JvmStatic
  fun message(key: String, vararg params: Any): String = getMessage(key, *params)
}
