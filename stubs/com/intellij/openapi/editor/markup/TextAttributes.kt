// Stand-in for the host platform's text attributes: colours, font style and effect of a piece of text.
package com.intellij.openapi.editor.markup

import java.awt.Color
import java.awt.Font

/**
 * Only four of the platform's effect types are here; the platform has more, such as bold and
 * dotted underscores.
 */
enum class EffectType { LINE_UNDERSCORE, WAVE_UNDERSCORE, STRIKEOUT, BOXED }

class TextAttributes @JvmOverloads constructor(
  var foregroundColor: Color? = null,
  var backgroundColor: Color? = null,
  var effectColor: Color? = null,
  var effectType: EffectType? = null,
  var fontType: Int = Font.PLAIN,
) : Cloneable {
  public override fun clone(): TextAttributes = TextAttributes(foregroundColor, backgroundColor, effectColor, effectType, fontType)

  override fun equals(other: Any?): Boolean = other is TextAttributes && foregroundColor == other.foregroundColor &&
    backgroundColor == other.backgroundColor && effectColor == other.effectColor && effectType == other.effectType && fontType == other.fontType

  override fun hashCode(): Int = listOf(foregroundColor, backgroundColor, effectColor, effectType, fontType).hashCode()

  override fun toString(): String = "TextAttributes(fg=$foregroundColor, bg=$backgroundColor, effect=$effectType $effectColor, font=$fontType)"
}
