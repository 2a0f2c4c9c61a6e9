/*
 * Tells whether the IDE's region setting is China.
 */
package com.intellij.llmInstaller

import com.intellij.ide.Region
import com.intellij.ide.RegionSettings

fun isChinaRegion(): Boolean = RegionSettings.getRegion() == Region.CHINA
