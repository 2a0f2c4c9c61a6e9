package com.intellij.llmInstaller.ui.promo2

import com.intellij.llmInstaller.isChinaRegion

/**
 * The coding agent is not offered in the China region, so the hub installs and describes the assistant only.
 */
fun isJunieAvailable(): Boolean = !isChinaRegion()
