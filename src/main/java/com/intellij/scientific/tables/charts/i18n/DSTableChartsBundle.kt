package com.intellij.scientific.tables.charts.i18n

/**
 * Resource bundle path used to look up this module's chart messages.
 */
private const val BUNDLE: String = "messages.DSTableChartsBundle"
