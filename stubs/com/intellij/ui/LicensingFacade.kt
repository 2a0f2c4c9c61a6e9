// Stand-in for the host platform's licence facade: no licence is held on this machine; only a test's own call can hold one.
package com.intellij.ui

abstract class LicensingFacade {
  abstract val isEnterprise: Boolean

  companion object {
    @Volatile
    private var heldByTests: LicensingFacade? = null

    @JvmStatic
    fun getInstance(): LicensingFacade? = heldByTests

    /** Lets a test hold [facade] as the licence; null drops it again. */
    fun setForTests(facade: LicensingFacade?) {
      heldByTests = facade
    }
  }
}
