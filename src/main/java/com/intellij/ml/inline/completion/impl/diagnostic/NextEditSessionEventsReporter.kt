package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.lang.Language
import java.time.Clock
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.random.Random
import kotlin.time.Duration
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.TestOnly

/**
 * This class is for collecting all the required information about a NextEdit session
 * and sending a single finish event with all this information.
 * 
 * When an inline completion session starts the reporter should be created with [of].
 * During the inline completion session, methods for collecting information about it are called.
 * When the inline completion session is finished, [onSessionFinished] is called to send all the accumulated data.
 */
@ApiStatus.Internal
class NextEditSessionEventsReporter private constructor(private val language: Language, private val clock: Clock) {
  /**
   * Random id that ties every event of this session together.
   */
  private val requestId: Long = Random.nextLong()
  private val created = clock.millis()
  private val timeToShow = AtomicReference<Long?>(null)
  private val shownAt = AtomicReference<Long?>(null)
  private val shownDuration = AtomicReference<Long>(0)
  private val suppressedDurationByInline = AtomicReference<Long>(0)
  private val suppressedDurationByLookup = AtomicReference<Long>(0)
  private val suppressedStartTimeByInline = AtomicReference<Long?>(null)
  private val suppressedStartTimeByLookup = AtomicReference<Long?>(null)
  private val totalDiffs = AtomicInteger(0)
  private val shownDiffs = AtomicInteger(0)
  // Lengths accumulated from accepted diffs
  private val insertedLength = AtomicInteger(0)
  private val deletedLength = AtomicInteger(0)
  // Total lengths of the computed diffs
  private val totalInsertLength = AtomicInteger(0)
  private val totalDeleteLength = AtomicInteger(0)
  private val acceptedDiffs = AtomicInteger(0)
  private val shownJumps = AtomicInteger(0)
  private val acceptedJumps = AtomicInteger(0)
  private val filterReason = AtomicReference<String?>(null)
  private val jumpShown = AtomicBoolean(false)
  private val diffShown = AtomicBoolean(false)
  private val triggerReason = AtomicReference(NextEditTriggerReason.UNKNOWN)
  private val providerId = AtomicReference<String?>(null)
  private val taskId = AtomicReference<String?>(null)
  private val performanceMetrics = NextEditProviderPerformanceMetrics()
  private val invalid = AtomicBoolean(false)
  private val acceptedDiffsContents = mutableListOf<NextEditDiffContent>()
  private val requestContextJson = AtomicReference<String?>(null)
  private val rawModelOutput = AtomicReference<String?>(null)

  companion object {
    fun of(language: Language): NextEditSessionEventsReporter {
      val clock = Clock.systemUTC()
      return NextEditSessionEventsReporter(language, clock)
    }

    @TestOnly
    fun of(language: Language, clock: Clock): NextEditSessionEventsReporter {
      return NextEditSessionEventsReporter(language, clock)
    }
  }

  private fun fire(nextEditSessionMessage: NextEditSessionMessagePayload) {
    // Skips building the message when nobody listens, which also avoids holding large payloads
    // such as prompts and file contents.
    if (!dispatcher.hasListeners()) return
    dispatcher.multicaster.onEvent(NextEditSessionMessage(requestId, nextEditSessionMessage))
  }

  /**
   * Called when the NextEdit session is triggered.
   *
   * @param trigger The reason why the NextEdit session was triggered.
   */
  fun onTriggered(trigger: NextEditTriggerReason) {
    this.triggerReason.set(trigger)
    fire(NextEditTriggered(trigger))
  }

  /**
   * Called when the NextEdit session starts getting NextEdit provider.
   */
  fun onProviderStarting() {
    // Clears the provider and metrics so a retry of provider selection does not trip the
    // already-set check or keep stale timings.
    this.providerId.set(null)
    performanceMetrics.reset()
  }

  /**
   * Called when the NextEdit provider has been selected.
   *
   * @param providerId The ID of the selected provider.
   */
  fun onProviderSelected(providerId: String) {
    // Reselecting without onProviderStarting in between marks the session invalid but still
    // replaces the provider.
    checkValidity(this.providerId.get() == null) { "Provider is already set: was ${this.providerId.get()}, new $providerId" }
    this.providerId.set(providerId)
    fire(NextEditProviderSelected(providerId))
  }

  fun setTaskId(taskID: String) {
    this.taskId.set(taskID)
  }

  /**
   * Called when the request context is composed.
   *
   * @param prompt The serialized request context.
   */
  fun onContextComposed(prompt: String) {
    this.requestContextJson.set(prompt)
    fire(NextEditContextComposed(prompt))
  }

  /**
   * Sets the waiting time for the completion request in milliseconds.
   *
   * @param requestWaitingTime Duration representing the time spent waiting for the request.
   */
  fun setRequestWaitingTime(requestWaitingTime: Duration) {
    performanceMetrics.requestWaitingTime.set(requestWaitingTime.inWholeMilliseconds)
  }

  /**
   * Sets the time required to collect the context for NextEdit in milliseconds.
   *
   * @param contextCollectionTime Duration representing the time spent collecting context.
   */
  fun setContextCollectionTime(contextCollectionTime: Duration) {
    performanceMetrics.contextCollectionTime.set(contextCollectionTime.inWholeMilliseconds)
  }

  /**
   * Sets the time required to execute the client request in milliseconds.
   *
   * @param clientExecutionTime Duration representing the time spent executing the client request.
   */
  fun setClientExecutionTime(clientExecutionTime: Duration) {
    performanceMetrics.clientExecutionTime.set(clientExecutionTime.inWholeMilliseconds)
  }

  /**
   * Sets the time required to filter the completion content in milliseconds.
   *
   * @param iterationFilterTime Duration representing the time spent filtering the content.
   */
  fun setIterationFilterTime(iterationFilterTime: Duration) {
    performanceMetrics.iterationFilterTime.set(iterationFilterTime.inWholeMilliseconds)
  }

  /**
   * Called when NextEdit prompt has been composed.
   *
   * @param prompt The composed prompt for NextEdit.
   */
  fun onPromptComposed(prompt: String) {
    fire(NextEditPromptComposed(prompt))
  }

  /**
   * Called after the client responds with a completion result.
   *
   * @param string The raw response string from the client.
   */
  fun onClientResponse(string: String) {
    rawModelOutput.set(string)
    fire(NextEditModelResponse(string))
  }

  /**
   * Called when the target file is received from the NextEdit result.
   *
   * @param before The original content of the target file.
   * @param after The modified content of the target file.
   */
  fun onTargetFile(before: String, after: String) {
    fire(NextEditTargetFile(before = before, after = after))
  }

  /**
   * Called when the NextEdit diffs have been computed.
   *
   * @param diffsCount The number of diffs computed.
   * @param totalInsertLength The total number of inserted characters in the computed diffs.
   * @param totalDeleteLength The total number of deleted characters in the computed diffs.
   */
  fun onDiffComputed(diffsCount: Int, totalInsertLength: Int, totalDeleteLength: Int) {
    // These are overwritten rather than accumulated, so only the latest computation is reported,
    // whereas insertedLength and deletedLength sum over accepted diffs.
    this.totalInsertLength.set(totalInsertLength)
    this.totalDeleteLength.set(totalDeleteLength)
    totalDiffs.set(diffsCount)
    fire(NextEditComputed(diffsCount, totalInsertLength, totalDeleteLength))
  }

  /**
   * Called when a jump to a NextEdit suggestion is shown to the user.
   */
  fun onJumpShown() {
    // Only the first show of either a jump or a diff sets timeToShow; later shows keep the
    // original value measured from creation.
    if (timeToShow.get() == null) {
      timeToShow.set(clock.millis() - created)
    }

    tryStartShowTime()
    // The flag makes repeated show calls for the same jump count once; acceptance resets it so the
    // next jump can be counted.
    if (!jumpShown.get()) {
      shownJumps.incrementAndGet()
      fire(NextEditJumpShown)
      jumpShown.set(true)
    }
  }

  /**
   * Called when a NextEdit jump suggestion is accepted by the user.
   */
  fun onJumpAccepted() {
    // An unshown jump is still counted as accepted; the check only marks the session invalid.
    checkValidity(jumpShown.get()) { "Accepted jump was not shown" }
    tryIncrementShowDuration()
    acceptedJumps.incrementAndGet()
    fire(NextEditJumpAccepted)
    jumpShown.set(false)
  }

  /**
   * Called when a NextEdit diff is displayed to the user.
   *
   * @param startOffset The starting offset of the displayed suggestion diff.
   * @param endOffset The ending offset of the displayed suggestion diff.
   */
  fun onDiffShown(startOffset: Int, endOffset: Int) {
    if (timeToShow.get() == null) {
      timeToShow.set(clock.millis() - created)
    }

    tryStartShowTime()
    // The flag makes repeated show calls for the same diff count once; it is reset on acceptance,
    // so a diff shown again after acceptance counts as a new one.
    if (!diffShown.get()) {
      shownDiffs.incrementAndGet()
      // The check runs after the increment, so with totalDiffs of 2 the third distinct show is the
      // one flagged.
      checkValidity(shownDiffs.get() <= totalDiffs.get()) { "Shown more diffs than total" }
      fire(NextEditDiffShown(startOffset = startOffset, endOffset = endOffset))
      diffShown.set(true)
    }
  }

  /**
   * Called when a NextEdit diff is accepted by the user.
   *
   * @param diffIndex The index of the accepted diff.
   * @param startOffset1 The starting offset of the first half of the accepted suggestion diff.
   * @param endOffset1 The ending offset of the first half of the accepted suggestion diff.
   * @param startOffset2 The starting offset of the second half of the accepted suggestion diff.
   * @param endOffset2 The ending offset of the second half of the accepted suggestion diff.
   * @param startLine1 The starting line of the accepted suggestion diff in the old text.
   * @param endLine1 The ending line of the accepted suggestion diff in the old text.
   * @param startLine2 The starting line of the accepted suggestion diff in the new text.
   * @param endLine2 The ending line of the accepted suggestion diff in the new text.
   * @param insertedLength The length of the inserted text in the accepted suggestion diff.
   * @param deletedLength The length of the deleted text in the accepted suggestion diff.
   * @param oldText The old version of the content before the accepted changes.
   * @param newText The new version of the content including the accepted changes.
   */
  fun onDiffAccepted(diffIndex: Int,
                     startOffset1: Int,
                     endOffset1: Int,
                     startOffset2: Int,
                     endOffset2: Int,
                     startLine1: Int,
                     endLine1: Int,
                     startLine2: Int,
                     endLine2: Int,
                     insertedLength: Int,
                     deletedLength: Int,
                     oldText: String,
                     newText: String) {
    // Incremented before the check, so the check compares the count including this diff; accepting
    // 3 when totalDiffs is 2 marks the session invalid but still records the diff.
    acceptedDiffs.incrementAndGet()
    checkValidity(acceptedDiffs.get() <= totalDiffs.get()) { "Accepted more diffs than total" }
    checkValidity(diffShown.get()) { "Accepted diff was not shown" }
    tryIncrementShowDuration()
    acceptedDiffsContents.add(
      NextEditDiffContent(
        old = oldText,
        new = newText,
        oldStartLine = startLine1,
        oldEndLine = endLine1,
        newStartLine = startLine2,
        newEndLine = endLine2
      )
    )
    fire(NextEditDiffAccepted(
      index = diffIndex,
      totalDiffs = totalDiffs.get(),
      startOffset1 = startOffset1, endOffset1 = endOffset1, startOffset2 = startOffset2, endOffset2 = endOffset2,
      insertedLength = insertedLength, deletedLength = deletedLength
    ))
    this.insertedLength.addAndGet(insertedLength)
    this.deletedLength.addAndGet(deletedLength)
    // Both flags are cleared so the next diff or jump shown afterwards is counted as a new show.
    diffShown.set(false)
    jumpShown.set(false)
  }

  /**
   * Invoked when the NextEdit session is fully finished.
   * This method can receive all accumulated information for the session and send the final log entry.
   *
   * @param finishType The type of finish event for the NextEdit session.
   */
  fun onSessionFinished(finishType: NextEditSessionFinishType) {
    // Closes any open visible interval so shown time up to the finish is included.
    tryIncrementShowDuration()
    fire(NextEditSessionFinished(language = language, triggerReason = triggerReason.get(), providerId = providerId.get(),
                                 taskId = taskId.get(), finishType = finishType,
                                 filterReason = filterReason.get(), acceptedDiffs = acceptedDiffs.get(),
                                 shownDiffs = shownDiffs.get(), totalDiffs = totalDiffs.get(),
                                 acceptedJumps = acceptedJumps.get(), shownJumps = shownJumps.get(),
                                 timeToShow = timeToShow.get(), showTime = shownDuration.get(),
                                 suppressedByInline = suppressedDurationByInline.get(),
                                 suppressedByLookup = suppressedDurationByLookup.get(),
                                 performanceMetrics = NextEditPerformanceMetrics(
                                   requestWaitingTime = performanceMetrics.requestWaitingTime.get(),
                                   contextCollectionTime = performanceMetrics.contextCollectionTime.get(),
                                   clientExecutionTime = performanceMetrics.clientExecutionTime.get(),
                                   iterationFilterTime = performanceMetrics.iterationFilterTime.get(),
                                   totalExecutionTime = clock.millis() - created
                                 ),
                                 invalid = invalid.get(), insertedLength = insertedLength.get(),
                                 deletedLength = deletedLength.get(), totalInsertLength = totalInsertLength.get(),
                                 totalDeleteLength = totalDeleteLength.get(),
                                 acceptedDiffsContents = acceptedDiffsContents,
                                 requestContextJson = this.requestContextJson.get(),
                                 rawModelOutput = this.rawModelOutput.get()))
  }

  /**
   * The suggestion counts as visible only when neither inline nor lookup suppression is open; the
   * two can overlap, and both must end before showing time resumes.
   */
  private fun isVisible(): Boolean = suppressedStartTimeByInline.get() == null && suppressedStartTimeByLookup.get() == null

  private fun tryStartShowTime() {
    if (!isVisible()) {
      return
    }

    // Starts the show interval only if none is open, so repeated show calls keep the earlier start.
    shownAt.compareAndSet(null, clock.millis())
  }

  private fun tryIncrementShowDuration() {
    val shown = shownAt.get()
    // While a suppression is still open the interval is left running; it is not closed here, so
    // hidden time is not counted as shown time.
    if (shown != null && isVisible()) {
      // Adds only the visible stretch since the last show start, then clears shownAt so the same
      // stretch is never counted twice. Example: shown at 1000 ms, suppressed at 1800 ms, gives
      // 800 ms added and no more until the next show start.
      shownDuration.set(shownDuration.get() + clock.millis() - shown)
      shownAt.set(null)
    }
  }

  /**
   * A failed check never throws; it emits an invalid-state event and sets a sticky flag that is
   * reported in the finish event.
   */
  private fun checkValidity(condition: Boolean, lazyMessage: () -> String) {
    if (!condition) {
      fire(NextEditSessionInvalidState(lazyMessage()))
      invalid.set(true)
    }
  }

  /**
   * Called when the NextEdit suggestion is suppressed by inline suggestions.
   */
  fun onSuppressedByInline() {
    // Closes the current visible interval before marking the suppression start, so the time up to
    // now still counts as shown.
    tryIncrementShowDuration()
    suppressedStartTimeByInline.set(clock.millis())
  }

  /**
   * Called when the NextEdit suggestion is suppressed by lookup.
   */
  fun onSuppressedByLookup() {
    tryIncrementShowDuration()
    suppressedStartTimeByLookup.set(clock.millis())
  }

  /**
   * Called when the NextEdit suppression by inline suggestion is stopped.
   */
  fun onUnsuppressedByInline() {
    val suppressionStartTime = suppressedStartTimeByInline.get()
    checkValidity(suppressionStartTime != null) { "Suppress by inline was not called before unsuppress" }
    // When unsuppress arrives without a matching suppress, the start falls back to 0, so the added
    // duration becomes the whole clock reading; the session is marked invalid by the check above
    // in that case.
    suppressedDurationByInline.set(suppressedDurationByInline.get() + clock.millis() - (suppressionStartTime ?: 0))
    suppressedStartTimeByInline.set(null)

    // Resumes counting shown time only if the other kind of suppression is not still active.
    tryStartShowTime()
  }

  /**
   * Called when the NextEdit suppression by lookup is stopped.
   */
  fun onUnsuppressedByLookup() {
    val suppressionStartTime = suppressedStartTimeByLookup.get()
    checkValidity(suppressionStartTime != null) { "Suppress by lookup was not called before unsuppress" }
    suppressedDurationByLookup.set(suppressedDurationByLookup.get() + clock.millis() - (suppressionStartTime ?: 0))
    suppressedStartTimeByLookup.set(null)

    tryStartShowTime()
  }

  /**
   * Called when the NextEdit suggestion should be filtered out.
   *
   * @param filterReason The reason for filtering out the NextEdit suggestion
   */
  fun onFilteredSuggestion(filterReason: String) {
    // A second filter reason marks the session invalid and overwrites the first one.
    checkValidity(this.filterReason.get() == null) { "Filter reason is already set" }
    this.filterReason.set(filterReason)
  }
}
