package com.intellij.scientific.tables

import org.jetbrains.annotations.NonNls

/**
 * Resource bundle base name. It must match the path of the message properties file.
 */
@NonNls
private const val BUNDLE = "messages.DSTableBundle"
