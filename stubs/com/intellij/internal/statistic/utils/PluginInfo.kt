// Stand-in for the host platform's usage-statistics plugin info: the plugin a class comes from.
package com.intellij.internal.statistic.utils

class PluginInfo(val id: String?)

fun getPluginInfo(aClass: Class<*>): PluginInfo = PluginInfo(aClass.packageName)
