package com.intellij.ml.inline.completion.impl.diagnostic

import org.jetbrains.annotations.ApiStatus

/**
 * Represents a single applied diff
 */
@ApiStatus.Internal
data class NextEditDiffContent(
  /**
   * Original content
   */
  val old: String,
  /**
   * Modified content
   */
  val new: String,
  /**
   * Start line for [old]
   */
  val oldStartLine: Int,
  /**
   * End line for [old]
   */
  val oldEndLine: Int,
  /**
   * Start line for [new]
   */
  val newStartLine: Int,
  /**
   * End line for [new]
   */
  val newEndLine: Int
)
