/*
 * Declares the per-language options that MLCompletionLanguageKit exposes as languageSettings.
 * There are no defaults, so every kit must supply all six values.
 */
package com.intellij.ml.inline.completion.impl.kit

import com.intellij.ml.inline.completion.impl.control.trigger.TriggerModelState
import com.intellij.ml.inline.completion.impl.relevance.FilterModelState

import org.jetbrains.annotations.ApiStatus

interface MLCompletionLanguageSettings {
  val multilinePolicy: MultilinePolicyType
  val muteFilters: Boolean
  val midLineInvocationPolicy: MidLineInvocationPolicy
  val minLengthForNotValuableFilter: Int
  val filterModelState: FilterModelState
  /**
   * Only the getter carries the Internal marker.
   */
  @get:ApiStatus.Internal
  val triggerModelState: TriggerModelState
}
