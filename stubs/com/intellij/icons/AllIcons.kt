// Stand-in for the host platform's icon set: plain placeholders in the icons' colours.
package com.intellij.icons

import com.intellij.openapi.util.PlaceholderIcon
import java.awt.Color
import javax.swing.Icon

object AllIcons {
  object Actions {
    @JvmField val Upload: Icon = PlaceholderIcon(16, Color(0x6C707E))
    @JvmField val More: Icon = PlaceholderIcon(16, Color(0x6C707E))
  }

  object Json {
    @JvmField val Array: Icon = PlaceholderIcon(16, Color(0x6C707E))
  }

  object Run {
    @JvmField val ShowIgnored: Icon = PlaceholderIcon(16, Color(0x6C707E))
  }

  object Debugger {
    @JvmField val Db_field_breakpoint: Icon = PlaceholderIcon(16, Color(0xDB3B4B))
  }

  object General {
    @JvmField val Delete: Icon = PlaceholderIcon(16, Color(0x6C707E))
    @JvmField val Error: Icon = PlaceholderIcon(16, Color(0xDB3B4B))
    @JvmField val GreenCheckmark: Icon = PlaceholderIcon(16, Color(0x5FB865))
    @JvmField val Warning: Icon = PlaceholderIcon(16, Color(0xF2C55C))
  }
}
