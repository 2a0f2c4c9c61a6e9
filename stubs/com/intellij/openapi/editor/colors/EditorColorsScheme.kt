// Stand-in for the host platform's editor colour schemes: default colours, named colours and attributes by key.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color

class TextAttributesKey private constructor(val externalName: String) {
  override fun toString(): String = externalName

  companion object {
    /**
     * Each call makes a new, unequal key; the host keeps one key per name.
     */
    @JvmStatic
    fun createTextAttributesKey(externalName: String): TextAttributesKey = TextAttributesKey(externalName)
  }
}

class ColorKey private constructor(val externalName: String) {
  companion object {
    @JvmStatic
    fun createColorKey(externalName: String): ColorKey = ColorKey(externalName)
  }
}

object EditorColors {
  @JvmField val CARET_ROW_COLOR: ColorKey = ColorKey.createColorKey("CARET_ROW_COLOR")
}

/** Colours by key, and attributes by key, on default foreground and background colours. */
open class EditorColorsScheme(
  val defaultForeground: Color,
  val defaultBackground: Color,
  private val colors: Map<ColorKey, Color> = emptyMap(),
  private val attributes: Map<TextAttributesKey, TextAttributes> = emptyMap(),
) {
  fun getColor(key: ColorKey): Color? = colors[key]

  fun getAttributes(key: TextAttributesKey): TextAttributes? = attributes[key]

  companion object {
    /** A light scheme: black on white. */
    @JvmField
    val DEFAULT: EditorColorsScheme = EditorColorsScheme(Color.BLACK, Color.WHITE)
  }
}
