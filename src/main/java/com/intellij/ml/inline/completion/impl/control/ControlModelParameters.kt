/*
 * Holds the threshold an Inferred score is compared against, plus an optional model version and
 * id.
 */
package com.intellij.ml.inline.completion.impl.control

import com.intellij.openapi.util.Version

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class ControlModelParameters(
  val threshold: Double,
  val version: Version?,
  val id: String?
)
