/*
 * A TableCommand whose only state is the table variable string passed in.
 */
package com.intellij.scientific.tables.api

class VisualizationDataTableCommand(override val tableVariable: String) : TableCommand
