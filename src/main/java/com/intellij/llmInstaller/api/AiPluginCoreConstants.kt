/*
 * Holds the plugin names, tool window IDs, plugin IDs and web addresses shared by the AI installer
 * code. The terms-of-service address is chosen by region each time it is read.
 */
package com.intellij.llmInstaller.api

import com.intellij.llmInstaller.isChinaRegion
import com.intellij.openapi.application.IdeUrlTrackingParametersProvider
import com.intellij.openapi.extensions.PluginId

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object AiPluginCoreConstants {
  const val LLM_PLUGIN_NAME: String = "AI Assistant"
  const val TOOL_WINDOW_ID: String = "AIAssistant"
  const val JUNIE_TOOL_WINDOW_ID: String = "ElectroJunToolWindow"
  const val JBAI_PRO: String = "AIP"
  const val JBAI_FREE: String = "AIF"


  const val HOW_TO_TURN_ON_COMMERCIAL_HREF: String = "https://jb.gg/aienable"
  const val LANDING_PLANS_URL: String = "https://www.jetbrains.com/ai-ides/buy/"
  private const val TOS_URL: String = "https://www.jetbrains.com/legal/docs/terms/jetbrains-ai-service/"
  private const val TOS_URL_CN: String = "https://www.jetbrains.com.cn/legal/docs/terms/jetbrains-ai-service-cn/"

  /**
   * This is a getter, so a PluginId lookup runs on each access instead of being stored.
   */
  @get:ApiStatus.Internal
  val JUNIE_PLUGIN_ID: PluginId
    get() = PluginId.getId("org.jetbrains.junie")

  @get:ApiStatus.Internal
  val LLM_PLUGIN_ID: PluginId
    get() = PluginId.getId("com.intellij.ml.llm")

  /**
   * isChinaRegion() is checked on every read, so the result follows the current region rather than
   * the region at first use.
   */
  val termsOfServiceUrl: String
    get() = if (isChinaRegion()) TOS_URL_CN else TOS_URL

  /**
   * Passes only the fixed non-regional landing address through augmentUrl, again on every read.
   */
  @Deprecated("Doesn't take into account region. Use AiPluginConstants.getRegionalLandingUrl instead")
  val landingPlansAugmented: String
    get() = IdeUrlTrackingParametersProvider.getInstance().augmentUrl(LANDING_PLANS_URL)
}
