// Stand-in for the host platform's scaled dimension and a text field's empty text.
package com.intellij.util.ui

import java.awt.Dimension

/**
 * Unscaled here, unlike the platform, which scales both sides.
 */
class JBDimension(width: Int, height: Int) : Dimension(width, height)

