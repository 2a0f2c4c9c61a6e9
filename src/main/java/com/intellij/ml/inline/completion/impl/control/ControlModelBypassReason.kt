/*
 * Lists why a control model decision was bypassed; a Skipped prediction carries one of these and
 * always passes.
 */
package com.intellij.ml.inline.completion.impl.control

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
enum class ControlModelBypassReason {
  LOADING,
  FAILED_TO_LOAD,
  UNAVAILABLE_FEATURES,
  ERROR,
  UNAVAILABLE_LANGUAGE,
  DISABLED,
  SILENT,
  RANDOM_PASS,
  MUTED,
  UNSUITABLE_EDITOR
}
