// Stand-in for the host platform's usage-statistics plugin info: the plugin a class comes from.
package com.intellij.internal.statistic.utils

class PluginInfo(val id: String?) {
  /** No plug-in is safe to report here: the usage log has no list of them. */
  fun isSafeToReport(): Boolean = false
}

/**
 * The id is the package name, not a plug-in id.
 */
fun getPluginInfo(aClass: Class<*>): PluginInfo = PluginInfo(aClass.packageName)
