/*
 * Carries, as one record of read-only properties, the figures reported when a next-edit session
 * finishes: diff and jump counts, timings, suppression counters, edit lengths and accepted diff
 * contents.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.lang.Language
import org.jetbrains.annotations.ApiStatus

/**
 * Being a data class, equals, hashCode, toString and copy cover every constructor property,
 * including the nullable text fields.
 */
@ApiStatus.Internal
data class NextEditSessionFinished(
  val language: Language,
  val triggerReason: NextEditTriggerReason,
  val providerId: String?,
  val taskId: String?,
  val finishType: NextEditSessionFinishType,
  val filterReason: String?,
  val acceptedDiffs: Int,
  val shownDiffs: Int,
  val totalDiffs: Int,
  val acceptedJumps: Int,
  val shownJumps: Int,
  val timeToShow: Long?,
  val showTime: Long?,
  val suppressedByInline: Long,
  val suppressedByLookup: Long,
  val performanceMetrics: NextEditPerformanceMetrics,
  val invalid: Boolean,
  val insertedLength: Int,
  val deletedLength: Int,
  val totalInsertLength: Int,
  val totalDeleteLength: Int,
  val acceptedDiffsContents: List<NextEditDiffContent>,
  val requestContextJson: String?,
  val rawModelOutput: String?,
) : NextEditSessionMessagePayload
