/*
 * Records Jupyter notebook feature usage as statistics events in one counter group,
 * "jupyter.features". The companion object first builds GROUP, then the reusable fields, then one
 * registered event per tracked action, all during initialization, so every event exists before any
 * logging function runs. Callers use the companion functions, which turn raw arguments such as
 * timestamps, Long counts, screen scale floats or runner objects into field values and log the
 * matching event. No state is kept between calls; the only shared data are the field objects,
 * which the vararg events and the logging calls must both use.
 */
package com.intellij.jupyter.core.fus

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventPair
import com.intellij.internal.statistic.eventLog.events.PrimitiveEventField
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugRunnerProvider
import com.intellij.jupyter.core.jupyter.debugger.common.NotebookDebugRunner
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models.WidgetScriptSource
import com.intellij.jupyter.core.jupyter.nbformat.MimeType
import com.intellij.notebooks.visualization.outputs.statistic.NotebookOutputKeyType
import java.time.Duration
import java.time.ZonedDateTime

/**
 * getGroup hands the platform the single shared GROUP, so every event registered on it below
 * belongs to this collector.
 */
class JupyterFeaturesCollector : CounterUsagesCollector() {
  override fun getGroup() = GROUP

  companion object {
    /**
     * The second argument is the group version, reported alongside every event in the group.
     */
    private val GROUP = EventLogGroup("jupyter.features", 27)
     /**
      * These fields are kept as named values, not declared inline, because vararg events only
      * accept EventPair values built from the same field instances they were registered with.
      */
     private val versionField: PrimitiveEventField<String> = EventFields.Version
     /**
      * RoundedInt and RoundedLong fields report a rounded value instead of the exact number, so
      * sizes, counts and durations are approximate in the collected data.
      */
     private val notebookSizeField = EventFields.RoundedInt("notebook_size_kb")
     private val cellCountField = EventFields.RoundedInt("cell_count")
     private val cellCodeCountField = EventFields.RoundedInt("cell_code_count")
     private val cellMarkdownCountField = EventFields.RoundedInt("cell_markdown_count")
     private val cellSqlCountField= EventFields.RoundedInt("cell_sql_count")
     private val cellImportCountField = EventFields.RoundedInt("cell_import_count")
     private val cellVisualizationCountField = EventFields.RoundedInt("cell_visualization_count")
     private val cellDataWranglerCountField = EventFields.RoundedInt("cell_data_wrangler_count")
     private val cellWithTagsCountField = EventFields.RoundedInt("cell_with_tags_count")
     private val executionDurationField = EventFields.RoundedLong("execution_duration_ms")
     private val executionStatusField = EventFields.Enum<JupyterExecutionStatus>("status")
     private val mimeTypeField = EventFields.Enum<MimeType>("mimeType")
     /**
      * Free-form table type strings are accepted only as far as TableDataTypeValidationRule
      * allows, unlike the enum fields, whose values are limited to the enum constants.
      */
     private val tableTypeField = EventFields.StringValidatedByCustomRule<TableDataTypeValidationRule>("tableType")
     private val widgetField = EventFields.Enum<WidgetsToCollectStatistic>("widget")

     /**
      * Class fields record a class rather than an instance, which logSelectedDebugRunner relies on
      * when it passes runtime classes.
      */
     @JvmStatic
     private val debugRunnerProviderField = EventFields.Class("debug_runner_provider")
     @JvmStatic
     private val debugRunnerField = EventFields.Class("debug_runner")

     private val outputEvent = GROUP.registerEvent("showed.output", EventFields.Enum<NotebookOutputKeyType>("output_type"))
     /**
      * Registered as a vararg event, so notebookOpened must pass each value as an EventPair keyed
      * by the exact field objects listed here.
      */
     private val notebookOpenEvent = GROUP.registerVarargEvent(
       "notebook.opened",
       versionField,
       notebookSizeField,
       cellCountField,
       cellCodeCountField,
       cellMarkdownCountField,
       cellSqlCountField,
       cellImportCountField,
       cellVisualizationCountField,
       cellDataWranglerCountField,
       cellWithTagsCountField
     )
     /**
      * Both load times are Int fields declared inline, so notebookLoadedTime must narrow its Long
      * arguments before logging.
      */
     private val notebookLoadedTimeEvent = GROUP.registerEvent(
       "notebook.loaded.time",
       EventFields.RoundedInt("full_load_time_ms"),
       EventFields.RoundedInt("post_editor_init_load_time_ms")
     )
     private val notebookLoadedMemoryEvent = GROUP.registerEvent(
       "notebook.loaded.memory",
       EventFields.RoundedInt("memory_used_kb")
     )
     private val widgetLoadEvent = GROUP.registerEvent(
       "widget.loaded",
       widgetField,
       EventFields.Enum<WidgetScriptSource.Source>("type")
     )
     private val widgetLoadErrorEvent = GROUP.registerEvent("widget.error.load", widgetField)

     /**
      * Only the byte count is recorded; the file itself is not described.
      */
     private val fileDownloadFromCefEvent = GROUP.registerEvent(
       "file.download.from.cef",
       EventFields.RoundedLong("file_size")
     )

     /**
      * executionFinish supplies these four fields through with() pairs; the duration field is
      * shared with executionFinishErrorEvent.
      */
     private val executionFinishEvent = GROUP.registerVarargEvent(
       "execution.finished", executionStatusField, mimeTypeField, tableTypeField, executionDurationField
     )

     private val executionFinishErrorEvent = GROUP.registerEvent(
       "execution.finished.error", EventFields.Enum<JupyterErrorType>("type"), executionDurationField
     )

     /**
      * The field order is isSuccess, then resultType, and every log call on this event must pass
      * values in that order.
      */
     private val jupyterInstallPackage = GROUP.registerEvent(
       "jupyter.install.package", EventFields.Boolean("isSuccess"), EventFields.Enum<JupyterInstallSource>("resultType")
     )

     private val outputLinkToCellEvent = GROUP.registerEvent("link.to.cell.in.output.is.clicked")

     private val jupyterGotoRunningCell = GROUP.registerEvent("jupyter.click.goto.button",
        EventFields.Enum<JupyterFusCellRunStatus>("cellRunStatus")
     )

     private val finishedCellNotificationSettingSwitched = GROUP.registerEvent("jupyter.cell.finished.notification.setting.changed",
        EventFields.Boolean("changedTo"),
        EventFields.Long("durationSeconds")
     )

     private val finishedCellNotificationDurationChanged = GROUP.registerEvent("jupyter.cell.finished.notification.duration.changed",
        EventFields.Long("durationChangedTo")
     )

     private val finishedCellNotificationClicked = GROUP.registerEvent("jupyter.cell.finished.notification.clicked",
        EventFields.Enum<JupyterFusCellRunStatus>("cellStatus"),
        EventFields.Long("durationSeconds")
     )

     private val addTagEvent = GROUP.registerEvent("jupyter.cell.add.tag.event",
        EventFields.Enum<JupyterFusAddTagSource>("dialogCalledFrom"),
        EventFields.Enum<JupyterFusAddTagResult>("result")
      )

     private val removeTagEvent = GROUP.registerEvent("jupyter.cell.remove.tag")

     private val interruptKernelEvent = GROUP.registerEvent("jupyter.interrupt.kernel")

     private val consoleOpenEvent = GROUP.registerEvent("jupyter.console.open")

     private val runSelectionInConsoleEvent = GROUP.registerEvent("jupyter.run.selection.in.console",
        EventFields.Long("numberLines"))

     private val finishedCellNotificationShown = GROUP.registerEvent("jupyter.cell.finished.notification.shown",
     EventFields.Enum<JupyterFusCellRunStatus>("cellStatus"),
     EventFields.Long("durationSeconds")
     )

     private val cefOutputUpdateErrorEvent = GROUP.registerEvent("jupyter.cell.cef.update.error",
        EventFields.Boolean("hiDpi"),
        EventFields.Enum<JupyterFusScreenScale>("screenScale")
      )

     private val restoreRemoteSessionClickedEvent = GROUP.registerEvent("jupyter.restored.remote.session",
        EventFields.Boolean("isSuccess"))

     /**
      * The trailing string is the event description passed at registration, not a field.
      */
     private val jupyterDebugRunnerSelectedEvent = GROUP.registerEvent(
       "jupyter.debug.runner.selected",
       debugRunnerField,
       debugRunnerProviderField,
       "Records the type of debug runner selected for Jupyter notebook debugging (local vs remote)",
     )

     private val copyOutputImageEvent = GROUP.registerEvent("jupyter.cell.copy.output.image")

    /**
     * Logs one showed.output event for the given output kind.
     */
    fun registryOutputType(outputKeyType: NotebookOutputKeyType) {
      outputEvent.log(outputKeyType)
    }

    /**
     * The parameter order differs from the field order, but each value is paired with its field by
     * name, so the pairs below can be listed in any order.
     */
    fun notebookOpened(version: String, size: Int, cellCount: Int, cellCode: Int, cellMarkdown: Int,
                       cellSql: Int, cellDataWrangler: Int, cellVisualization: Int, cellImport: Int,
                       cellWithTags: Int) {
      notebookOpenEvent.log(
        EventPair(versionField, version),
        EventPair(notebookSizeField, size),
        EventPair(cellCountField, cellCount),
        EventPair(cellCodeCountField, cellCode),
        EventPair(cellMarkdownCountField, cellMarkdown),
        EventPair(cellSqlCountField, cellSql),
        EventPair(cellImportCountField, cellImport),
        EventPair(cellVisualizationCountField, cellVisualization),
        EventPair(cellDataWranglerCountField, cellDataWrangler),
        EventPair(cellWithTagsCountField, cellWithTags)
      )
    }

    /**
     * toInt narrows each Long, for example 1500L becomes 1500; values beyond the Int range do not
     * survive intact.
     */
    fun notebookLoadedTime(fullLoad: Long, postEditInitTime: Long) {
      notebookLoadedTimeEvent.log(fullLoad.toInt(), postEditInitTime.toInt())
    }

    /**
     * The Long is narrowed to Int before logging into the memory_used_kb field.
     */
    fun notebookLoadedMemory(memoryUsed: Long) {
      notebookLoadedMemoryEvent.log(memoryUsed.toInt())
    }

    fun widgetLoadError(widget: WidgetsToCollectStatistic) {
      widgetLoadErrorEvent.log(widget)
    }

    fun widgetIsLoaded(
      widget: WidgetsToCollectStatistic,
      source: WidgetScriptSource.Source
    ) {
      widgetLoadEvent.log(widget, source)
    }

    fun collectFileDownLoadFromCef(totalBytes: Long) {
      fileDownloadFromCefEvent.log(totalBytes)
    }

    /**
     * A missing start time is logged as a 0 ms duration; with a start of 10:00:00.000 and an end
     * of 10:00:02.500 the result is 2500 ms, and an end before the start gives a negative value.
     */
    fun executionFinishError(errorType: JupyterErrorType, startTime: ZonedDateTime?, endTime: ZonedDateTime) {
      val executionTime = if (startTime != null) {
        Duration.between(startTime, endTime).toMillis()
      }
      else 0L
      executionFinishErrorEvent.log(errorType, executionTime)
    }

    fun executionFinish(jupyterStatus: JupyterExecutionStatus, mimeType: MimeType, tableDataType: String,
                        startTime: ZonedDateTime?, endTime: ZonedDateTime) {
      // Same duration rule as executionFinishError: null start means 0, otherwise the end minus
      // the start in milliseconds.
      val executionTime = if (startTime != null) {
        Duration.between(startTime, endTime).toMillis()
      }
      else 0L
      // Each value is wrapped with its own field's with() because the vararg event takes EventPair
      // values, not positional arguments.
      executionFinishEvent.log(executionStatusField.with(jupyterStatus), mimeTypeField.with(mimeType),
                               tableTypeField.with(tableDataType), executionDurationField.with(executionTime))
    }

    /**
     * Logs the click event for a link to a cell shown in an output.
     */
    fun onLinkToCellInError() {
      outputLinkToCellEvent.log()
    }

    fun jupyterPackageInstallResult(source: JupyterInstallSource, isSuccess: Boolean) {
      // The arguments are swapped relative to the parameters to match the registration order,
      // isSuccess first and then resultType.
      jupyterInstallPackage.log(isSuccess, source)
    }

    fun onClickGotoButton(cellRunStatus: JupyterFusCellRunStatus) {
      jupyterGotoRunningCell.log(cellRunStatus)
    }

    fun onClickCellFinishedNotification(cellStatus: JupyterFusCellRunStatus, durationSeconds: Long) {
      finishedCellNotificationClicked.log(cellStatus, durationSeconds)
    }

    fun onCellFinishedNotificationShown(cellStatus: JupyterFusCellRunStatus, durationSeconds: Long) {
      finishedCellNotificationShown.log(cellStatus, durationSeconds)
    }

    /**
     * Records the new on/off value of the finished-cell notification setting together with the
     * duration in seconds supplied by the caller.
     */
    fun onCellFinishedNotificationSettingChanged(newSetting: Boolean, durationSeconds: Long) {
      finishedCellNotificationSettingSwitched.log(newSetting, durationSeconds)
    }

    /**
     * Logs only the newly chosen duration in seconds.
     */
    fun onCellFinishedNotificationDurationChanged(durationSeconds: Long) {
      finishedCellNotificationDurationChanged.log(durationSeconds)
    }

    fun onAddTagDialogClosed(source: JupyterFusAddTagSource, result: JupyterFusAddTagResult) {
      addTagEvent.log(source, result)
    }

    fun onCellTagRemoved() {
      removeTagEvent.log()
    }

    fun onInterruptKernel() {
      interruptKernelEvent.log()
    }

    fun onConsoleOpen() {
      consoleOpenEvent.log()
    }
    /**
     * Records how many lines were run in the console, using an exact Long field rather than a
     * rounded one.
     */
    fun onRunSelectionInConsole(numLines: Long) {
      runSelectionInConsoleEvent.log(numLines)
    }

    /**
     * The raw scale float is mapped to a JupyterFusScreenScale constant by getCurrentScale before
     * logging, because the event field only accepts enum values.
     */
    fun onCefOutputUpdateError(hiDpi: Boolean, screenScale: Float) {
      cefOutputUpdateErrorEvent.log(hiDpi, JupyterFusScreenScale.getCurrentScale(screenScale))
    }

    fun onRestoreRemoteSessionClicked(isSuccess: Boolean) {
      restoreRemoteSessionClickedEvent.log(isSuccess)
    }

    fun logSelectedDebugRunner(debugRunner: NotebookDebugRunner, selectedProvider: JupyterDebugRunnerProvider?) {
      // Logs the runtime classes of the runner and provider; a null provider is logged as a null
      // class value.
      jupyterDebugRunnerSelectedEvent.log(debugRunner::class.java, selectedProvider?.let { it::class.java })
    }

    fun onCopyImageOutput() {
      copyOutputImageEvent.log()
    }
  }
}
