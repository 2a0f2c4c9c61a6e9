// Stand-in for the host platform's operating system facts, from os.name.
package com.intellij.openapi.util

object SystemInfo {
  private val osName: String = System.getProperty("os.name")
  private val osNameLower = osName.lowercase()

  @JvmField val OS_NAME: String = osName
  @JvmField val OS_ARCH: String = System.getProperty("os.arch")
  @JvmField val isWindows: Boolean = osNameLower.startsWith("windows")
  @JvmField val isMac: Boolean = osNameLower.startsWith("mac")
  @JvmField val isLinux: Boolean = osNameLower.startsWith("linux")
  @JvmField val isFreeBSD: Boolean = osNameLower.startsWith("freebsd")

  @JvmStatic
  fun getOsNameAndVersion(): String = osName + " " + System.getProperty("os.version")
}
