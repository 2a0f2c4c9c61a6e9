/*
 * Models the three outcomes of loading a control model: still loading, failed with the thrown
 * error, or loaded with a usable model.
 */
package com.intellij.ml.inline.completion.impl.control

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Experimental
sealed interface ControlModelLoadingState {
  object Loading : ControlModelLoadingState
  class Error(val error: Throwable) : ControlModelLoadingState
  class Loaded(val model: ControlModel) : ControlModelLoadingState
}
