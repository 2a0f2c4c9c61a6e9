/*
 * Records shared index downloads in the usage statistics log: one event when a download starts and
 * one when it ends, with its outcome, sizes, duration and speed. Both events carry a kind and a
 * chunk id, each checked against a named regexp rule, and the project may be null for downloads
 * not tied to one.
 */
package com.intellij.indexing.shared.platform.impl

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.openapi.project.Project

/**
 * Usage statistics of shared index downloads.
 */
object SharedIndexesFusCollector : CounterUsagesCollector() {
  enum class FinishType { SUCCESS, CANCELLED, ERROR }

  private val GROUP = EventLogGroup("shared.indexes", 1)

  private val KIND = EventFields.StringValidatedByRegexpReference("kind", "shared_index_kind")
  private val CHUNK_ID = EventFields.StringValidatedByRegexpReference("chunk_id", "hash")
  private val FINISH_TYPE = EventFields.Enum("finish_type", FinishType::class.java)
  private val DURATION = EventFields.DurationMs
  private val SIZE = EventFields.Long("size_bytes")
  private val UNPACKED_SIZE = EventFields.Long("unpacked_size_bytes")
  /**
   * Callers pass the speed in kilobytes per second; nothing here derives it from the size and
   * duration.
   */
  private val SPEED = EventFields.Long("speed_kb_per_second")

  private val DOWNLOAD_STARTED = GROUP.registerVarargEvent("download.started", KIND, CHUNK_ID)
  private val DOWNLOAD_FINISHED = GROUP.registerVarargEvent("download.finished", FINISH_TYPE, KIND, CHUNK_ID, DURATION, SIZE, UNPACKED_SIZE, SPEED)

  override fun getGroup(): EventLogGroup = GROUP

  fun reportIndexDownloadStarted(project: Project?, kind: String, chunkId: String) {
    DOWNLOAD_STARTED.log(project, KIND.with(kind), CHUNK_ID.with(chunkId))
  }

  /**
   * All values are logged as given, with no check that sizes, duration and speed agree.
   */
  fun reportIndexDownloadFinished(project: Project?, finishType: FinishType, kind: String, chunkId: String,
                                  durationMs: Long, size: Long, unpackedSize: Long, speedKBytesPerSecond: Long) {
    DOWNLOAD_FINISHED.log(project, FINISH_TYPE.with(finishType), KIND.with(kind), CHUNK_ID.with(chunkId), DURATION.with(durationMs),
                          SIZE.with(size), UNPACKED_SIZE.with(unpackedSize), SPEED.with(speedKBytesPerSecond))
  }
}
