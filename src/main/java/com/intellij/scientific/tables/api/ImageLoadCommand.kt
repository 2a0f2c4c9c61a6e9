/*
 * Table command that carries nothing beyond the variable name of its table.
 */
package com.intellij.scientific.tables.api

class ImageLoadCommand(override val tableVariable: String) : TableCommand
