// Stand-in for the host platform's syntax element type.
package com.intellij.psi.tree

/**
 * Registers nothing and has no language here.
 */
open class IElementType(val debugName: String) {
  override fun toString(): String = debugName
}
