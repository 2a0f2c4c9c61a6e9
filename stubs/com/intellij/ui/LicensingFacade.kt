// Stand-in for the host platform's licence facade: no licence is held on this machine.
package com.intellij.ui

abstract class LicensingFacade {
  abstract val isEnterprise: Boolean

  companion object {
    @JvmStatic
    fun getInstance(): LicensingFacade? = null
  }
}
