package com.intellij.llmInstaller.jupyter

import com.intellij.ide.plugins.PluginManager
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.ide.util.PropertiesComponent
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.llmInstaller.api.AiPluginCoreConstants
import com.intellij.llmInstaller.ui.hub.AIHubPopupAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.PermanentInstallationID
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.PlatformUtils
import kotlin.math.abs

/**
 * Checks and updates AI Assistant promotion flags
 */
object LLMJupyterPromotionUtils {
  private const val PROMOTE_JUPYTER_FIRST_SHOWN: String = "llm.jupyter.promotion.first.shown"
  private const val PROMOTE_JUPYTER_EXPIRED: String = "llm.jupyter.promotion.expired"
  private const val PROMOTE_JUPYTER_BUTTON_CLICKED: String = "llm.jupyter.promote.button.clicked"
  private const val AIA_PLUGIN_INSTALLED_FLAG: String = "llm.jupyter.promotion.aia.plugin.installed"
  private const val PROMOTE_JUPYTER_LLM_FIRST_SHOW_TIMESTAMP: String = "llm.jupyter.promote.first.show.timestamp"
  private const val PROMOTE_JUPYTER_TIME_DIFF = 14 * 24 * 60 * 60 * 1000 //14 days in millis timestamp
  private const val USER_PERCENTAGE = 20

  /**
   * Null until the background check finishes. It is never persisted, so each IDE session checks
   * again.
   */
  internal var isEnterpriseUser: Boolean? = null

  private fun isAiaPluginAvailable(): Boolean {
    val isPluginInstalled = PluginManager.isPluginInstalled(AiPluginCoreConstants.LLM_PLUGIN_ID)
    val isEnabled: Boolean = when {
      isPluginInstalled -> {
        val plugin = PluginManager.getInstance().findEnabledPlugin(AiPluginCoreConstants.LLM_PLUGIN_ID)
        plugin != null && PluginManagerCore.isLoaded(plugin)
      }
      else -> {
        false
      }
    }
    return isEnabled
  }

  fun checkIsPromotionEnabled(event: AnActionEvent): Boolean {
    val appLevelPropertiesComponent = PropertiesComponent.getInstance()

    // The installed statistic is sent only once, and only if the promo button was clicked first;
    // the flag prevents repeat logging.
    if (isAiaPluginAvailable()) {
      //AIA plugin is already installed or enabled. We will not promote AIA in jupyter
      if (!getAiaPluginInstalledFlag(appLevelPropertiesComponent) &&
          getPromoteButtonClickedFlag(appLevelPropertiesComponent)) {
        //Promo button was clicked by user. Update flag and send statistics
        appLevelPropertiesComponent.setValue(AIA_PLUGIN_INSTALLED_FLAG, true)
        LLMJupyterPromotionStatistics.logAiaPluginInstalled()
      }
      return false
    }

    // Both flags are permanent: once either is set, the promotion never shows again.
    if (getPromotionExpiredFlag(appLevelPropertiesComponent) || getPromoteButtonClickedFlag(appLevelPropertiesComponent)) {
      //PROMOTE_JUPYTER_EXPIRED and PROMOTE_JUPYTER_BUTTON_CLICKED flags determine if we will *NOT* show the promotion
      return false
    }

    // These paths skip targeting and the enterprise check, but showNow still applies the 14-day
    // expiry.
    if (Registry.`is`("llm.jupyter.promotion.always.on") || PlatformUtils.isDataSpell()) {
      //Always on registry value or DataSpell skips the user targeting checks
      return showNow(appLevelPropertiesComponent)
    }

    if (!isUserInTargetPercentage()) {
      //Only a fraction of users is promoted
      return false
    }

    //We need this check for promotion, it is async procedure
    if (isEnterpriseUser == null) {
      //Will check again on next event
      launchBackground {
        isEnterpriseUser = checkIsEnterpriseUser()
      }
      return false
    }

    if (isEnterpriseUser == true) {
      //Do not show for paid users
      return false
    }

    return showNow(appLevelPropertiesComponent)
  }

  private fun showNow(appLevelPropertiesComponent: PropertiesComponent): Boolean {
    val promoTimestamp = getPromoteTimestamp(appLevelPropertiesComponent)
    val currentTimeMillis = System.currentTimeMillis()
    // Zero is the getLong default and means the promotion was never shown.
    if (promoTimestamp == 0L) {
      //First user promotion
      appLevelPropertiesComponent.setValue(PROMOTE_JUPYTER_LLM_FIRST_SHOW_TIMESTAMP, currentTimeMillis.toString())
      appLevelPropertiesComponent.setValue(PROMOTE_JUPYTER_FIRST_SHOWN, true)
      //Send statistics
      LLMJupyterPromotionStatistics.logFirstShown()
      return true
    }

    // True while under 14 days (1,209,600,000 ms) have elapsed, despite the name. A negative
    // difference also counts as inside the window.
    val areTwoWeeksPassedSinceFirstPromotion = (currentTimeMillis - promoTimestamp) < PROMOTE_JUPYTER_TIME_DIFF
    if (!areTwoWeeksPassedSinceFirstPromotion) {
      //2 weeks passed since first user promotion, need to expire it
      if (appLevelPropertiesComponent.getBoolean(PROMOTE_JUPYTER_FIRST_SHOWN, false)) {
        LLMJupyterPromotionStatistics.logExpiredWithoutClick()
      }
      appLevelPropertiesComponent.setValue(PROMOTE_JUPYTER_EXPIRED, true)
      return false
    }

    return true
  }

  private fun isUserInTargetPercentage(): Boolean {
    val userIdHashCode = PermanentInstallationID.get().hashCode()
    // The bucket is stable per installation. For example, hash 1219 gives bucket 19, which is
    // targeted; hash 1234 gives 34, which is not.
    val userIdPercentage = abs(userIdHashCode) % 100
    return userIdPercentage < USER_PERCENTAGE
  }

  private fun getPromotionExpiredFlag(appLevelPropertiesComponent: PropertiesComponent): Boolean {
    return appLevelPropertiesComponent.getBoolean(PROMOTE_JUPYTER_EXPIRED, false)
  }

  private fun getAiaPluginInstalledFlag(appLevelPropertiesComponent: PropertiesComponent): Boolean {
    return appLevelPropertiesComponent.getBoolean(AIA_PLUGIN_INSTALLED_FLAG, false)
  }

  private fun getPromoteTimestamp(appLevelPropertiesComponent: PropertiesComponent): Long {
    return appLevelPropertiesComponent.getLong(PROMOTE_JUPYTER_LLM_FIRST_SHOW_TIMESTAMP, 0)
  }

  private fun getPromoteButtonClickedFlag(appLevelPropertiesComponent: PropertiesComponent): Boolean {
    return appLevelPropertiesComponent.getBoolean(PROMOTE_JUPYTER_BUTTON_CLICKED, false)
  }

  fun openPromotionIfNecessary(event: AnActionEvent): Boolean {
    // The check has side effects: it can record the first-show timestamp or set the expired flag.
    return if (checkIsPromotionEnabled(event)) {
      val appLevelPropertiesComponent = PropertiesComponent.getInstance()
      LLMJupyterPromotionStatistics.logClicked()
      AIHubPopupAction().actionPerformed(event)
      //Update button clicked flag. The promo button will never be shown again.
      appLevelPropertiesComponent.setValue(PROMOTE_JUPYTER_BUTTON_CLICKED, true)
      true
    } else {
      false
    }
  }
}
