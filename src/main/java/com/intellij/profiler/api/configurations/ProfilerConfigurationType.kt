/*
 * Declares the extension point through which plug-ins register profiler configuration types, each
 * with an id, and lists the registered ones.
 */
package com.intellij.profiler.api.configurations

import com.intellij.openapi.extensions.ExtensionPointName

/** A kind of profiler configuration that plug-ins register. */
interface ProfilerConfigurationType {
  val id: String

  companion object {
    val EP_NAME: ExtensionPointName<ProfilerConfigurationType> = ExtensionPointName("com.intellij.profiler.configurationType")

    fun availableEPs(): List<ProfilerConfigurationType> = EP_NAME.extensionList
  }
}
