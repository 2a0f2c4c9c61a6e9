/*
 * Immutable pair of expression text and its PSI element type, which may be null.
 */
package com.intellij.scientific.tables.api

import com.intellij.psi.tree.IElementType

data class OutputPsiExpression(val text: String, val elementType: IElementType?)
