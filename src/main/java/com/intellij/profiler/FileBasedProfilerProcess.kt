/*
 * Base for profiler processes whose results arrive as a dump file that is read after the target
 * process ends. On termination it works on a pooled thread, running an optional prepare step, then
 * moving from Attached to ReadingData and finally to DataReady or ProfilerError. Subclasses supply
 * readPreparedDump. A SnapshotFile marked temp is deleted when the process is disposed.
 */
package com.intellij.profiler

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.profiler.api.Attached
import com.intellij.profiler.api.DataReady
import com.intellij.profiler.api.Failure
import com.intellij.profiler.api.ProfileHistoryConfiguration
import com.intellij.profiler.api.ProfilerDumpFileParsingResult
import com.intellij.profiler.api.ProfilerDumpWriter
import com.intellij.profiler.api.ProfilerError
import com.intellij.profiler.api.ProfilerState
import com.intellij.profiler.api.ProfilerTargetProcess
import com.intellij.profiler.api.ReadingData
import com.intellij.profiler.api.Success
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector
import java.io.File
import kotlin.jvm.Throws

abstract class FileBasedProfilerProcess<TargetProcess : ProfilerTargetProcess>(
  project: Project,
  targetProcess: TargetProcess,
  private val snapshotFile: SnapshotFile
) : ProfilerProcessBase<TargetProcess>(project, targetProcess) {
  constructor(project: Project, targetProcess: TargetProcess, dumpFileWhenTargetProcessFinished: File)
    : this(project, targetProcess, SnapshotFile(dumpFileWhenTargetProcessFinished, false))

  val dumpFileWhenTargetProcessFinished: File get() = snapshotFile.dumpFile

  /**
   * Checked right after prepareDumpBeforeReading; a non-null value stops the read and sets
   * ProfilerError with its message, or an empty string if the message is null.
   */
  protected var couldNotDownloadDumpFromTargetException: Exception? = null

  internal val dumpFileName: String get() = dumpFileWhenTargetProcessFinished.name

  override fun onTargetProcessTerminated() {
    if (state !is Attached) return

    ApplicationManager.getApplication().executeOnPooledThread {
      // The state is checked again because it can change between scheduling this task and the task
      // running on the pooled thread.
      if (state !is Attached) return@executeOnPooledThread

      prepareDumpBeforeReading()

      couldNotDownloadDumpFromTargetException?.let { e ->
        changeStateAndNotifyAsync(ProfilerError(e.message ?: ""))
        return@executeOnPooledThread
      }

      changeStateAndNotifyAsync(ReadingData)

      runUnderDumpReadIndicator { indicator ->
        changeStateAndNotifyAsync(readPreparedDumpAndReportStatistics(dumpFileWhenTargetProcessFinished, indicator))
      }
    }
  }

  /**
   * Does nothing by default; an override runs on the pooled thread before any state change to
   * ReadingData.
   */
  protected open fun prepareDumpBeforeReading() {}

  @Throws(ProcessCanceledException::class)
  protected fun readPreparedDumpAndReportStatistics(dump: File, indicator: ProgressIndicator): ProfilerState {
    // Wall-clock read time is measured around readPreparedDump only, and it is reported together
    // with the dump size in bytes.
    val start = System.currentTimeMillis()
    val result = readPreparedDump(dump, indicator)
    val readTime = System.currentTimeMillis() - start

    if (result is DataReady) {
      ProfilerUsageTriggerCollector.logSnapshotGenerated(project, dump.length(), readTime,
                                                              profilerConfiguration.configurationTypeId)
      // Only results without a writer are registered in the profile history, and it is the
      // termination dump file that gets registered, not the dump argument.
      if (result.writer == null) {
        ProfileHistoryConfiguration.getInstance(project).register(dumpFileWhenTargetProcessFinished)
      }
    }

    return result
  }

  @Throws(ProcessCanceledException::class)
  protected abstract fun readPreparedDump(dump: File, indicator: ProgressIndicator): ProfilerState

  /**
   * Maps a parse Success to DataReady carrying the given writer, and a Failure to ProfilerError
   * carrying its reason.
   */
  protected fun ProfilerDumpFileParsingResult.asProfilerState(writer: ProfilerDumpWriter?): ProfilerState =
    when (this) {
      is Success -> DataReady(data, writer)
      is Failure -> ProfilerError(reason)
    }

  override fun dispose() {
    super.dispose()
    // Only temporary snapshots are deleted; a file passed through the secondary constructor has
    // temp set to false and is kept.
    if (snapshotFile.temp) {
      snapshotFile.dumpFile.delete()
    }
  }
}
