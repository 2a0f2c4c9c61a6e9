/*
 * Extension that marks a button for Darcula default-button painting by setting DEFAULT_STYLE_KEY
 * to true.
 */
package com.intellij.scientific.tables.panel

import com.intellij.ide.ui.laf.darcula.ui.DarculaButtonUI
import com.intellij.ui.ClientProperty
import javax.swing.JButton

fun JButton.defaultStyle() = ClientProperty.put(this, DarculaButtonUI.DEFAULT_STYLE_KEY, true)
