/*
 * Reports whether the cloud completion indicator is enabled by reading the completionIndicator
 * flag from the CloudCompletionSettings state on every call.
 */
package com.intellij.ml.llm.completion.nextEdits.proxy.settings

import com.intellij.ml.llm.completion.cloud.settings.CloudCompletionSettings
import com.intellij.ml.llm.nextEdits.settings.CloudCompletionIndicatorSettingProvider

internal class CloudCompletionIndicatorSettingProviderImpl : CloudCompletionIndicatorSettingProvider {
  override fun isIndicatorEnabled(): Boolean {
    return CloudCompletionSettings.getInstance().state.completionIndicator
  }
}
