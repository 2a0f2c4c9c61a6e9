package com.intellij.llmInstaller.ui.hub

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.ui.LicensingFacade
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Tells the "not installed" hub whether the free AI tier can be activated: it comes with an IDE licence.
 */
@Service(Service.Level.APP)
class AIHubNotInstalledManager {
  companion object {
    fun getInstance(): AIHubNotInstalledManager = ApplicationManager.getApplication().service()
  }

  /**
   * The flow holds false until update() first runs, so collectors see no activation offer before
   * the licence has been read.
   */
  private val available = MutableStateFlow(false)

  val aifActivationAvailable: StateFlow<Boolean> = available.asStateFlow()

  fun update() {
    // Any licence facade counts here. The kind of licence is not checked, unlike the enterprise
    // check of the notebook promotion.
    available.value = LicensingFacade.getInstance() != null
  }
}
