/*
 * Collects profiler usage statistics as counter events. Field and event definitions are registered
 * on one event log group, and the public log functions map profiler UI and run state to typed
 * field values. Some log functions compute values along the way: a process type from a pid, a tab
 * dump name, or the current tool-window tab's display name. The log functions share a set of
 * repetitive snapshot actions. Most view-changing calls and every non-repetitive snapshot action
 * empty that set, so bursts such as dragging or scrolling are reported once per view. The nested
 * validators check free-form string fields against literal ids, registered extensions or plugin
 * info.
 */
package com.intellij.profiler.statistics

import com.intellij.execution.impl.statistics.RunConfigurationTypeUsagesCollector
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EnumEventField
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.eventLog.events.EventId2
import com.intellij.internal.statistic.eventLog.events.EventId3
import com.intellij.internal.statistic.eventLog.events.EventPair
import com.intellij.internal.statistic.eventLog.events.FusInputEvent
import com.intellij.internal.statistic.eventLog.events.LongEventField
import com.intellij.internal.statistic.eventLog.events.RoundedLongEventField
import com.intellij.internal.statistic.eventLog.events.StringEventField
import com.intellij.internal.statistic.eventLog.events.VarargEventId
import com.intellij.internal.statistic.eventLog.validator.ValidationResultType
import com.intellij.internal.statistic.eventLog.validator.rules.EventContext
import com.intellij.internal.statistic.eventLog.validator.rules.impl.CustomValidationRule
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.internal.statistic.utils.PluginInfo
import com.intellij.internal.statistic.utils.getPluginInfo
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.profiler.ProfilerToolWindowManager
import com.intellij.profiler.api.ProfilerDumpParserProvider
import com.intellij.profiler.api.getProfilerDumpParserProviders
import com.intellij.profiler.api.configurations.ProfilerConfigurationType
import com.intellij.profiler.ui.CommonProfilerTabNameWithId
import com.intellij.profiler.ui.SELECTED_TAB_COMPONENT_ID
import com.intellij.profiler.ui.ProfilerTabComponentNameWithId
import com.intellij.profiler.ui.diff.DifferentialFlameGraphType
import com.intellij.util.system.CpuArch

import java.util.EnumSet

import kotlin.jvm.JvmStatic

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object ProfilerUsageTriggerCollector : CounterUsagesCollector() {
  /**
   * Every event below is registered on this group while the object initializes. Field properties
   * must stay declared above the events that use them, because Kotlin runs object property
   * initializers in order.
   */
  private val GROUP = EventLogGroup("profiler.usage", 28)
  override fun getGroup(): EventLogGroup = GROUP

  /**
   * Shared by the start, attach, snapshot.generated and configurations.changed events. Each value
   * is checked by ProfilerConfigurationTypeValidator, not by a fixed list.
   */
  private val profilerConfigurationTypeField: StringEventField = EventFields.StringValidatedByCustomRule(
    "profiler_configuration_type",
    ProfilerConfigurationTypeValidator::class.java,
  )

  /**
   * Classifies the attached process relative to the JVM running this code.
   */
  private enum class ProcessToAttachType {
    IDE,
    IDE_DESCENDANT,
    EXTERNAL;

    companion object {
      /**
       * Example: the current process has pid 1000 and a child it spawned has pid 1200. A pid of
       * 1000 gives IDE, 1200 gives IDE_DESCENDANT, and any other pid gives EXTERNAL.
       */
      fun ofPid(pid: Long?): ProcessToAttachType {
        // An unknown pid is treated as external rather than as an error.
        if (pid == null) return EXTERNAL
        val thisProcess = ProcessHandle.current()
        return when {
          thisProcess.pid() == pid -> IDE
          // ProcessHandle.descendants covers children at any depth, not only direct children. This
          // scan runs on every attach log.
          thisProcess.descendants().anyMatch { process -> process.pid() == pid } -> IDE_DESCENDANT
          else -> EXTERNAL
        }
      }
    }
  }

  /**
   * The enum transform turns the enum constant into the logged string. The same pattern is used by
   * every EnumEventField here.
   */
  private val processToAttachTypeField: EnumEventField<ProcessToAttachType> =
    EnumEventField("process_type", ProcessToAttachType::class.java, null, EventFields.defaultEnumTransform)

  /**
   * A rounded long, so the logged size is not the exact byte count. The same field is reused by
   * every snapshot-size event.
   */
  private val snapshotSizeBytesField: RoundedLongEventField = EventFields.RoundedLong("snapshot_size_bytes")
  private val loadTimeMsField: LongEventField = EventFields.Long("load_time_ms")
  private val snapshotTypeField: StringEventField = EventFields.StringValidatedByCustomRule(
    "snapshot_type",
    SnapshotTypeValidator::class.java,
  )

  /**
   * The origin and source are taken together from SnapshotImportEventData in logSnapshotOpened.
   */
  private val snapshotImportOriginField: EnumEventField<SnapshotImportOrigin> =
    EnumEventField("snapshot_import_origin", SnapshotImportOrigin::class.java, null, EventFields.defaultEnumTransform)
  private val snapshotImportSourceField: StringEventField = EventFields.StringValidatedByCustomRule(
    "snapshot_import_source",
    SnapshotImportSourceValidator::class.java,
  )

  private val captureMemorySnapshotOriginField: EnumEventField<CaptureMemorySnapshotOrigin> =
    EnumEventField("capture_memory_snapshot_origin", CaptureMemorySnapshotOrigin::class.java, null, EventFields.defaultEnumTransform)

  /**
   * Used both by tab.open and by snapshot.action.invoked, so both events accept the same set of
   * tab ids.
   */
  private val componentIdField: StringEventField =
    EventFields.StringValidatedByCustomRule("tab_component_id", ProfilerTabIdValidator::class.java)
  private val timeSpentOnPreviousTabMsField: LongEventField = EventFields.Long("prev_tab_time_ms")

  /**
   * Event names and timeline groups are validated through the profiler allow-list extensions. No
   * fixed list is used.
   */
  private val eventIdField: StringEventField =
    EventFields.StringValidatedByCustomRule("name", ProfilerEventIdValidator::class.java)
  private val timelineGroupField: StringEventField =
    EventFields.StringValidatedByCustomRule("group", ProfilerTimelineGroupValidator::class.java)

  private val timeSpentOnPreviousEventMsField: LongEventField = EventFields.Long("prev_event_time_ms")

  private val diffCalculationTimeMsField: LongEventField = EventFields.Long("diff_calc_time_ms")

  /**
   * Public because callers pass it straight into logConfigurationsChanged.
   */
  enum class EditConfigurationsKind { ADD, COPY, REMOVE, CHANGE }

  private val editConfigurationsKindField = EnumEventField("kind", EditConfigurationsKind::class.java, null, EventFields.defaultEnumTransform)

  /**
   * Each constant maps to the string logged as action_id. That string must be present in allIds,
   * because the field only accepts those values.
   */
  enum class RunWidgetActionFusDescriptor(val actionId: String) {
    WIDGET_STOP_RECORDING("Widget.StopRecording"),
    WIDGET_START_RECORDING("Widget.StartRecording"),
    WIDGET_SHOW_RESULTS("Widget.ShowResults"),
    WIDGET_CAPTURE_MEMORY_SNAPSHOT("Widget.CaptureMemorySnapshot"),
    WIDGET_EXPAND_OPTIONS("Widget.ExpandOptions"),
    WIDGET_SHOW("Widget.Show"),
    WIDGET_HIDE("Widget.Hide");

    companion object {
      /**
       * The allowed-values list for runWidgetActionDescriptorField is derived here, so adding a
       * constant adds an accepted value automatically.
       */
      fun allIds(): List<String> = entries.map { it.actionId }
    }
  }

  enum class RunWidgetOrigin { RUN, PROFILE }

  /**
   * Accepts only the widget action id strings, not the enum names.
   */
  private val runWidgetActionDescriptorField = EventFields.String("action_id", RunWidgetActionFusDescriptor.allIds())
  private val runWidgetOriginField = EnumEventField("origin", RunWidgetOrigin::class.java, null, EventFields.defaultEnumTransform)

  /**
   * isRepetitive marks actions that fire in bursts. processRepetitive logs such an action only
   * once until the storage is cleared. Several ids are shared: FG_ZOOM_IN and TL_ZOOM_IN both log
   * ZoomIn, and FG_ZOOM_OUT and TL_ZOOM_OUT both log ZoomOut. Only the tab component id in the
   * same event tells them apart.
   */
  enum class SnapshotActionFusDescriptor(val actionId: String, val isRepetitive: Boolean = false) {
    PROFILER_JUMP_TO_SOURCE("JumpToSource"),
    PROFILER_FOCUS_IN_FG("FocusInFlameGraph"),
    PROFILER_FOCUS_IN_CT("FocusInCallTree"),
    PROFILER_FOCUS_IN_ML("FocusInMethodList"),
    PROFILER_MERGED_CALLEES("MethodMergedCallees"),
    PROFILER_BACK_TRACES("MethodBackTraces"),
    PROFILER_COPY_FRAME("CopyFrame"),
    PROFILER_COPY_STACK_TO_FRAME("CopyStackUpToFrame"),
    PROFILER_TREE_EXPAND("ExpandTree", true),
    PROFILER_TREE_COLLAPSE("CollapseTree", true),
    PROFILER_TREE_EXPAND_ALL("ExpandAll", true),
    PROFILER_TREE_COLLAPSE_ALL("CollapseAll", true),
    PROFILER_PRESENTATION_SETTINGS("PresentationSettings"),
    PROFILER_COMPARE_WITH_BASELINE("CompareWithBaseline"),
    PROFILER_CREATE_DIFF("CreateDiff"),
    PROFILER_CONTEXT_MENU("ContextMenu"),
    PROFILER_SPEED_SEARCH("SpeedSearch", true),
    PROFILER_RECURSION_CHECKBOX("RecursionCheckbox"),
    FG_DRAG("Drag", true),
    FG_SCROLL("Scroll", true),
    FG_MANUAL_ZOOM("Zoom", true),
    FG_FOCUS_ON_NODE("FocusOnNode"),
    FG_ZOOM_IN("ZoomIn"),
    FG_ZOOM_OUT("ZoomOut"),
    FG_ZOOM_RESET("ResetZoom"),
    FG_ICICLE_GRAPH("IcicleGraph"),
    FG_STICKY_TEXT("StickyText"),
    FG_NODES_FILTER("NodesFilter"),
    FG_CAPTURE_IMAGE("CaptureImage"),
    FG_COPY_IMAGE("CopyImage"),
    FG_SAVE_IMAGE("SaveImage"),
    FG_SEARCH_TOOLBAR("SearchToolbar"),
    DIFF_FG_SELECT_TYPE("SelectDiffFlameGraphType"),
    FG_EXPAND_GROUP("ExpandGroup"),
    FG_COLLAPSE_GROUP("CollapseGroup"),
    CT_SHOW_PERCENT_OF_TOTAL("ShowPercentOfTotal"),
    CT_SHOW_PERCENT_OF_PARENT("ShowPercentOfParent"),
    CT_FILTER_CALLS("FilterCalls"),
    CT_HIDE_CALLS_LESS_PERCENT("HideCallsLessPercent"),
    CT_SHOW_CALLEE_LIST("ShowCalleeList"),
    CT_FOCUS_ON_SUBTREE("FocusOnSubtree"),
    CT_EXCLUDE_SUBTREE("ExcludeSubtree"),
    CT_FOCUS_ON_CALL("FocusOnCall"),
    CT_EXCLUDE_CALL("ExcludeCall"),
    CT_RECURSION_COLLAPSE("RecursionCollapse"),
    TL_ZOOM_IN("ZoomIn"),
    TL_ZOOM_OUT("ZoomOut"),
    TL_ZOOM_RESET("ZoomReset"),
    TL_ZOOM_BY_SELECTION("ZoomBySelectionWithoutModifier"),
    TL_OPEN_CONTENTS_PANEL("OpenExpandableEventContentsPanel"),
    TL_GET_CONTENTS("GetExpandableEventContents"),
    THREAD_LIST_SHOW("ThreadList.Show"),
    THREAD_LIST_SORT_BY_NAME("ThreadList.SortByName"),
    THREAD_LIST_SORT_BY_METRIC("ThreadList.SortByMetric"),
    THREAD_LIST_SHOW_ID("ThreadList.ShowIds"),
    THREAD_LIST_KEEP_SIMILAR_CLOSE("ThreadList.KeepSimilarThreadsClose"),
    THREAD_LIST_ATM("ThreadList.AllThreadsMergedSelected"),
    THREAD_LIST_CUSTOM_THREAD("ThreadList.CustomThreadSelected"),
    THREAD_LIST_SPEED_SEARCH("ThreadList.SpeedSearch", true);


    companion object {
      fun allIds(): List<String> = entries.map { it.actionId }
    }
  }

  /**
   * Built from all snapshot action ids, with duplicates included. Its name matches the widget
   * field's, but the two belong to different events.
   */
  private val actionDescriptorField = EventFields.String("action_id", SnapshotActionFusDescriptor.allIds())
  /**
   * Records the runtime class of the chosen DifferentialFlameGraphType instance, not a string
   * name.
   */
  private val diffFlameGraphTypeField = EventFields.Class("diff_flame_graph_type")

  /**
   * Welcome panel actions use their own home_action_id field, separate from the snapshot action
   * ids.
   */
  enum class WelcomePanelActionFusDescriptor(val actionId: String) {
    SHOW_DEV_TOOLS("ProcessesList.ShowDevTools"),
    HIGHLIGHT_IDE_PROCESSES("ProcessesList.HighlightIdeProcesses"),
    EDIT_CONFIGURATIONS("ProcessesList.EditConfigurations"),
    CHANGE_SNAPSHOT_FOLDER("ProcessesList.SnapshotFolder"),
    CPU_MEMORY_LIVE_CHARTS("Process.LiveCharts"),
    ATTACH_PROFILER("Process.AttachProfiler"),
    CAPTURE_MEMORY_SNAPSHOT("Process.MemorySnapshot"),
    THREAD_DUMP("Process.ThreadDump"),
    OPEN_RECENT_CONTEXT("RecentSnapshots.Open.Context"),
    OPEN_RECENT_CLICK("RecentSnapshots.Open.Click"),
    REVEAL_RECENT("RecentSnapshots.Reveal"),
    HIDE_RECENT_CONTEXT("RecentSnapshots.Hide.Context"),
    HIDE_RECENT_CLICK("RecentSnapshots.Hide.Click"),
    OPEN_SNAPSHOT_BUTTON("OpenSnapshot.Button"),
    OPEN_SNAPSHOT_HINT("OpenSnapshot.Hint");

    companion object {
      fun names(): List<String> = entries.map { it.actionId }
    }
  }

  private val homeActionDescriptorField = EventFields.String("home_action_id", WelcomePanelActionFusDescriptor.names())

  enum class BadSnapshotFolderState { NOT_EXIST, NOT_A_DIRECTORY, NOT_WRITABLE }

  private val badSnapshotFolderStateField = EnumEventField("folder_state", BadSnapshotFolderState::class.java, null, EventFields.defaultEnumTransform)

  /**
   * The three fields below form the shared payload of both profiler.error and
   * profiler.recoverFromError.
   */
  private val profilerErrorDumpStateField = EnumEventField("dump_state", StatisticsProfilerErrorDumpState::class.java, null, EventFields.defaultEnumTransform)
  /**
   * Only the shortName of each StatisticsProfilerErrorReason is an accepted list element.
   */
  private val profilerErrorReasonsField = EventFields.StringList("possible_reasons", StatisticsProfilerErrorReason.entries.map { it.shortName })
  private val profilerRunningModeField = EnumEventField("running_mode", StatisticsProfilerRunningMode::class.java, null, EventFields.defaultEnumTransform)

  enum class ProfileDuringRunToCursorOpenSnapshot { OK, NO_SNAPSHOT, ERROR }

  private val jdkArchField: EnumEventField<CpuArch> = EnumEventField("jdk_arch", CpuArch::class.java, null, EventFields.defaultEnumTransform)

  /**
   * Second value: the run configuration type id, validated by the run-configuration collector's
   * own field.
   */
  private val recordingStart: EventId2<String, String> = GROUP.registerEvent(
    "start", profilerConfigurationTypeField, RunConfigurationTypeUsagesCollector.ID_FIELD
  )
  private val profilerAttach: EventId2<String, ProcessToAttachType> = GROUP.registerEvent(
    "attach", profilerConfigurationTypeField, processToAttachTypeField
  )
  private val snapshotGenerated: EventId3<Long, Long, String> = GROUP.registerEvent(
    "snapshot.generated", snapshotSizeBytesField, loadTimeMsField, profilerConfigurationTypeField
  )
  /**
   * This event is vararg, so logSnapshotOpened passes each value as a field pair rather than
   * positionally.
   */
  private val snapshotOpened: VarargEventId = GROUP.registerVarargEvent(
    "snapshot.open", snapshotTypeField, snapshotSizeBytesField, loadTimeMsField, snapshotImportOriginField, snapshotImportSourceField
  )
  private val memorySnapshotGenerated: EventId2<Long, CaptureMemorySnapshotOrigin> = GROUP.registerEvent(
    "memory.snapshot.generated", snapshotSizeBytesField, captureMemorySnapshotOriginField
  )
  /**
   * The first value may be null when no project is available to compute the tab dump name.
   */
  private val tabOpened: EventId3<String?, String, Long> = GROUP.registerEvent(
    "tab.open", EventFields.AnonymizedId, componentIdField, timeSpentOnPreviousTabMsField
  )
  private val eventOpened: EventId3<String?, String, Long> = GROUP.registerEvent(
    "event.open", EventFields.AnonymizedId, eventIdField, timeSpentOnPreviousEventMsField
  )
  /**
   * Reuses timeSpentOnPreviousEventMsField, so event.open and timeline.group.open share the
   * prev_event_time_ms key.
   */
  private val timelineGroupOpened: EventId3<String?, String, Long> = GROUP.registerEvent(
    "timeline.group.open", EventFields.AnonymizedId, timelineGroupField, timeSpentOnPreviousEventMsField
  )
  private val diffCreated: EventId1<Long> = GROUP.registerEvent(
    "diff.created", diffCalculationTimeMsField
  )
  private val diffFlameGraphTypeChanged = GROUP.registerEvent("diff.flamegraph.type.changed", diffFlameGraphTypeField)
  private val configurationsChanged: EventId2<EditConfigurationsKind, String> = GROUP.registerEvent(
    "configurations.changed", editConfigurationsKindField, profilerConfigurationTypeField
  )
  private val runWidgetInteraction: EventId2<String, RunWidgetOrigin> = GROUP.registerEvent(
    "run.widget.interaction", runWidgetActionDescriptorField, runWidgetOriginField
  )
  /**
   * This event has no fields; only its occurrence is counted.
   */
  private val unhandledConnectionReset = GROUP.registerEvent("unhandled.connection.reset")
  /**
   * This event is vararg, so optional values can be left out. The tab id, anonymized id, enabled
   * flag and input event are added only when available.
   */
  private val snapshotInteraction: VarargEventId = GROUP.registerVarargEvent(
    "snapshot.action.invoked",
    actionDescriptorField, componentIdField, EventFields.AnonymizedId, EventFields.Enabled, EventFields.InputEvent
  )
  private val homeActionInvoke: VarargEventId = GROUP.registerVarargEvent(
    "home.action.invoked",
    homeActionDescriptorField, EventFields.Enabled
  )
  private val badSnapshotFolder = GROUP.registerEvent("bad.snapshot.folder", badSnapshotFolderStateField)
  private val profilerError = GROUP.registerEvent("profiler.error", profilerErrorDumpStateField, profilerErrorReasonsField, profilerRunningModeField)
  private val profilerRecover = GROUP.registerEvent("profiler.recoverFromError", profilerErrorDumpStateField, profilerErrorReasonsField, profilerRunningModeField)

  private val profileDuringRunToCursor = GROUP.registerEvent("profile.during.run.to.cursor")
  private val disableProfilingDuringRunToCursor = GROUP.registerEvent("disable.profiling.during.run.to.cursor")
  private val autoDisableProfileDuringRunToCursor = GROUP.registerEvent("auto.disable.profile.during.run.to.cursor", jdkArchField)
  private val profilingDuringRunToCursorPaused = GROUP.registerEvent("profiling.during.run.to.cursor.paused")
  /**
   * Same size and load-time fields as snapshot.generated, but without a configuration type.
   */
  private val profilingDuringRunToCursorSnapshotGenerated: EventId2<Long, Long> = GROUP.registerEvent(
    "profiling.during.run.to.cursor.snapshot.generated", snapshotSizeBytesField, loadTimeMsField
  )

  @JvmStatic
  fun logRecordingStarted(project: Project?, profilerConfigurationTypeId: String, runConfigurationTypeId: String) =
    recordingStart.log(project, profilerConfigurationTypeId, runConfigurationTypeId)

  /**
   * The pid defaults to null, which the process classification reports as EXTERNAL.
   */
  @JvmStatic
  fun logProfilerAttach(project: Project?, profilerConfigurationTypeId: String, pid: Long? = null) =
    profilerAttach.log(project, profilerConfigurationTypeId, ProcessToAttachType.ofPid(pid))

  @JvmStatic
  fun logSnapshotGenerated(project: Project?, snapshotSize: Long, loadTimeMs: Long, profilerConfigurationTypeId: String) =
    snapshotGenerated.log(project, snapshotSize, loadTimeMs, profilerConfigurationTypeId)

  @JvmStatic
  fun logMemorySnapshotGenerated(project: Project?, snapshotSize: Long, captureMemorySnapshotOrigin: CaptureMemorySnapshotOrigin) =
    memorySnapshotGenerated.log(project, snapshotSize, captureMemorySnapshotOrigin)

  /**
   * Opening a snapshot starts a new view. The repetitive-action storage is reset first, so the
   * next drag or scroll in it is logged again.
   */
  @JvmStatic
  fun logSnapshotOpened(project: Project?, snapshotType: String, snapshotSize: Long, loadTimeMs: Long, eventData: SnapshotImportEventData) {
    // Cleared before logging, so the reset takes effect even though the event itself is not a
    // snapshot action.
    repetitiveInteractionsStorage.clear()
    snapshotOpened.log(
      project,
      snapshotTypeField.with(snapshotType),
      snapshotSizeBytesField.with(snapshotSize),
      loadTimeMsField.with(loadTimeMs),
      snapshotImportOriginField.with(eventData.origin),
      snapshotImportSourceField.with(eventData.source.name)
    )
  }

  @JvmStatic
  fun logTabOpened(project: Project?, tabNameWithId: ProfilerTabComponentNameWithId, timeSpentOnPreviousTab: Long) {
    repetitiveInteractionsStorage.clear()
    // The dump name needs a project. With a null project, the anonymized id is sent as null while
    // the tab id is still logged.
    tabOpened.log(project, project?.let { tabNameWithId.getDumpName(it) }, tabNameWithId.id, timeSpentOnPreviousTab)
  }

  @JvmStatic
  fun logEventOpened(project: Project?, eventId: String, timeSpentOnPreviousEventMs: Long) {
    repetitiveInteractionsStorage.clear()
    // The display name is null when there is no project or the tool window has no current tab.
    eventOpened.log(project, project?.let { ProfilerToolWindowManager.getInstance(it).currentTab }?.displayName, eventId, timeSpentOnPreviousEventMs)
  }

  /**
   * Same pattern as logEventOpened, but the group string goes to the timeline group field.
   */
  @JvmStatic
  fun logTimelineGroupOpened(project: Project?, group: String, timeSpentOnPreviousEventMs: Long) {
    repetitiveInteractionsStorage.clear()
    timelineGroupOpened.log(project, project?.let { ProfilerToolWindowManager.getInstance(it).currentTab }?.displayName, group, timeSpentOnPreviousEventMs)
  }

  /**
   * Creating a diff resets the repetitive-action storage just like opening a snapshot does.
   */
  @JvmStatic
  fun logDiffCreated(project: Project?, diffCalculationTimeMs: Long) {
    repetitiveInteractionsStorage.clear()
    diffCreated.log(project, diffCalculationTimeMs)
  }

  /**
   * The flame graph type is logged as its class through javaClass, and the storage is cleared
   * beforehand.
   */
  fun logDiffFlameGraphTypeChanged(project: Project?, flameGraphType: DifferentialFlameGraphType) {
    repetitiveInteractionsStorage.clear()
    diffFlameGraphTypeChanged.log(project, flameGraphType.javaClass)
  }

  /**
   * Logged without a project argument and without clearing the repetitive storage.
   */
  fun logConfigurationsChanged(kind: EditConfigurationsKind, profilerConfigurationTypeId: String) =
    configurationsChanged.log(kind, profilerConfigurationTypeId)

  /**
   * The enum's actionId string is logged, not the constant name, which matches the allowed list.
   */
  fun logRunWidgetInteraction(project: Project, actionDescriptor: RunWidgetActionFusDescriptor, origin: RunWidgetOrigin) =
    runWidgetInteraction.log(project, actionDescriptor.actionId, origin)

  fun logUnhandledConnectionReset(project: Project?) =
    unhandledConnectionReset.log(project)

  /**
   * For callers that already know the tab. No input event is attached here.
   */
  fun logSnapshotInteraction(
    project: Project?,
    actionDescriptor: SnapshotActionFusDescriptor,
    tabComponentId: ProfilerTabComponentNameWithId,
    toggleStateOrNull: Boolean? = null,
  ) {
    // A repetitive action already in the storage is dropped here. A non-repetitive action clears
    // the storage and continues.
    if (!processRepetitive(actionDescriptor)) return
    val commonData = basicDataForSnapshotInteraction(project, actionDescriptor, tabComponentId, toggleStateOrNull)
    snapshotInteraction.log(project, commonData)
  }

  /**
   * For action handlers. The project and the tab come from the event's data context.
   */
  fun logSnapshotInteraction(
    actionDescriptor: SnapshotActionFusDescriptor,
    actionEvent: AnActionEvent,
    toggleStateOrNull: Boolean? = null,
  ) {
    if (!processRepetitive(actionDescriptor)) return
    // May be null if the data context has no selected tab component. The tab id and anonymized id
    // are then left out.
    val tabComponentId = actionEvent.getData(SELECTED_TAB_COMPONENT_ID)
    val project = actionEvent.project
    val commonData = basicDataForSnapshotInteraction(project, actionDescriptor, tabComponentId, toggleStateOrNull)
    // Only this overload records how the action was triggered, for example a keyboard or mouse
    // event.
    commonData.add(EventFields.InputEvent.with(FusInputEvent.from(actionEvent)))
    snapshotInteraction.log(project, commonData)
  }

  /**
   * Logs only the folder state, not the path.
   */
  fun logBadSnapshotFolder(project: Project?, badSnapshotFolderState: BadSnapshotFolderState) =
    badSnapshotFolder.log(project, badSnapshotFolderState)

  /**
   * Shared mutable state for every log function in this object. It holds the repetitive actions
   * already logged since the last reset.
   */
  private val repetitiveInteractionsStorage = mutableSetOf<SnapshotActionFusDescriptor>()

  // A repetitive action is logged only once until some other interaction resets the storage
  private fun processRepetitive(actionDescriptor: SnapshotActionFusDescriptor): Boolean = if (actionDescriptor.isRepetitive) {
    // add returns true only when the action was absent. Example: FG_DRAG is logged, then repeated
    // FG_DRAG calls are skipped, and FG_MANUAL_ZOOM is still logged once since it is a different
    // entry.
    repetitiveInteractionsStorage.add(actionDescriptor)
  }
  else {
    // Any non-repetitive action ends the burst. Example: FG_DRAG, FG_DRAG, FG_ZOOM_IN, FG_DRAG
    // logs FG_DRAG, FG_ZOOM_IN, FG_DRAG.
    repetitiveInteractionsStorage.clear()
    true
  }

  /**
   * Returns a mutable list so the AnActionEvent overload can append the input event afterwards.
   */
  private fun basicDataForSnapshotInteraction(
    project: Project?,
    actionDescriptor: SnapshotActionFusDescriptor,
    tabComponentId: ProfilerTabComponentNameWithId?,
    toggleStateOrNull: Boolean?,
  ): MutableList<EventPair<*>> {
    // The action id is always the first pair. All other pairs are optional.
    val pairs = mutableListOf<EventPair<*>>(actionDescriptorField.with(actionDescriptor.actionId))
    if (tabComponentId != null) {
      pairs += componentIdField.with(tabComponentId.id)
      // The anonymized dump name needs both a tab and a project. Example: a tab with a null
      // project yields only action_id and tab_component_id.
      if (project != null) {
        pairs += EventFields.AnonymizedId.with(tabComponentId.getDumpName(project))
      }
    }
    // A null toggle state means the action is not a toggle, so the enabled field is left out
    // entirely rather than logged as false.
    if (toggleStateOrNull != null) {
      pairs += EventFields.Enabled.with(toggleStateOrNull)
    }
    return pairs
  }

  /**
   * Unlike snapshot interactions, welcome panel actions never touch the repetitive-action storage.
   */
  fun logWelcomePanelInteraction(
    project: Project?,
    actionDescriptor: WelcomePanelActionFusDescriptor,
    toggleStateOrNull: Boolean? = null,
  ) {
    // Same optional-enabled pattern as basicDataForSnapshotInteraction, without tab or input data.
    val commonData = mutableListOf<EventPair<*>>(homeActionDescriptorField.with(actionDescriptor.actionId))
    if (toggleStateOrNull != null) {
      commonData += EventFields.Enabled.with(toggleStateOrNull)
    }
    homeActionInvoke.log(project, commonData)
  }

  /**
   * EnumSet iterates in declaration order, so the reasons list is ordered by enum ordinal. An
   * empty set logs an empty list.
   */
  fun logProfilerError(
    project: Project,
    dumpState: StatisticsProfilerErrorDumpState,
    reasons: EnumSet<StatisticsProfilerErrorReason>,
    runningMode: StatisticsProfilerRunningMode,
  ) = profilerError.log(project, dumpState, reasons.map { it.shortName }, runningMode)

  /**
   * Same payload as logProfilerError, sent under the recovery event id.
   */
  fun logProfilerRecover(
    project: Project,
    dumpState: StatisticsProfilerErrorDumpState,
    reasons: EnumSet<StatisticsProfilerErrorReason>,
    runningMode: StatisticsProfilerRunningMode,
  ) = profilerRecover.log(project, dumpState, reasons.map { it.shortName }, runningMode)

  /**
   * The run-to-cursor events below carry no fields and leave the repetitive storage alone.
   */
  fun logProfileDuringRunToCursor(project: Project?) = profileDuringRunToCursor.log(project)

  fun logDisableProfilingDuringRunToCursor(project: Project?) = disableProfilingDuringRunToCursor.log(project)

  /**
   * Records the JDK architecture as a CpuArch enum value.
   */
  fun logAutoDisableProfileDuringRunToCursor(project: Project?, jdkArch: CpuArch) = autoDisableProfileDuringRunToCursor.log(project, jdkArch)

  fun logProfilingDuringRunToCursorPaused(project: Project?) = profilingDuringRunToCursorPaused.log(project)

  fun logProfileDuringRunToCursorSnapshotGenerated(project: Project?, snapshotSize: Long, loadTimeMs: Long) =
    profilingDuringRunToCursorSnapshotGenerated.log(project, snapshotSize, loadTimeMs)

  /**
   * Validates profiler_configuration_type values against the registered ProfilerConfigurationType
   * extensions.
   */
  class ProfilerConfigurationTypeValidator : CustomValidationRule() {
    override fun getRuleId(): String = "profiler_configuration_type"

    override fun doValidate(data: String, context: EventContext): ValidationResultType {
      // These two literal ids are accepted without any extension lookup.
      if (data == "legacy.dtrace" || data == "legacy.perf") return ValidationResultType.ACCEPTED
      // No registered configuration type with this id means the value is rejected outright.
      val configurationType = ProfilerConfigurationType.availableEPs().firstOrNull { it.id == data }
                              ?: return ValidationResultType.REJECTED
      // The plugin that defines the configuration type's class decides the outcome: ACCEPTED if it
      // is safe to report, otherwise THIRD_PARTY.
      return if (getPluginInfo(configurationType.javaClass).isSafeToReport()) ValidationResultType.ACCEPTED
      else ValidationResultType.THIRD_PARTY
    }
  }

  /**
   * Validates event names through the profiler statistics allow-lists.
   */
  class ProfilerEventIdValidator : CustomValidationRule() {
    override fun getRuleId(): String = "profiler_event_id_validator"

    override fun doValidate(data: String, context: EventContext): ValidationResultType {
      // An id that is in no allow-list is REJECTED. A listed id is classified by the plugin that
      // owns the allow-list.
      val pluginInfo = findPlugin(data) ?: return ValidationResultType.REJECTED
      return if (pluginInfo.isSafeToReport()) ValidationResultType.ACCEPTED else ValidationResultType.THIRD_PARTY
    }

    /**
     * The first applicable allow-list containing the id wins. Its class, not the event, identifies
     * the plugin.
     */
    private fun findPlugin(eventId: String): PluginInfo? {
      val allowedList = ProfilerStatisticsAllowedList.withApplicableExtensions { sequence ->
        sequence.firstOrNull { it.eventIds.contains(eventId) }
      } ?: return null
      return getPluginInfo(allowedList.javaClass)
    }
  }

  /**
   * Validates tab component ids. Built-in tabs are accepted first, and other ids need an
   * allow-list entry.
   */
  class ProfilerTabIdValidator : CustomValidationRule() {
    override fun getRuleId(): String = "profiler_tab_id_validator"

    override fun doValidate(data: String, context: EventContext): ValidationResultType {
      // Common tab ids skip the plugin check entirely.
      if (isCommon(data)) return ValidationResultType.ACCEPTED
      val pluginInfo = findPlugin(data) ?: return ValidationResultType.REJECTED
      return if (pluginInfo.isSafeToReport()) ValidationResultType.ACCEPTED else ValidationResultType.THIRD_PARTY
    }

    /**
     * Rebuilds the list of common ids on every call.
     */
    private fun isCommon(tabId: String): Boolean = CommonProfilerTabNameWithId.entries.map { it.id }.contains(tabId)

    /**
     * Same lookup as ProfilerEventIdValidator, but it searches each allow-list's tabIds.
     */
    private fun findPlugin(tabId: String): PluginInfo? {
      val allowedList = ProfilerStatisticsAllowedList.withApplicableExtensions { sequence ->
        sequence.firstOrNull { it.tabIds.contains(tabId) }
      } ?: return null
      return getPluginInfo(allowedList.javaClass)
    }
  }

  /**
   * Validates timeline group names with the same allow-list lookup as event ids.
   */
  class ProfilerTimelineGroupValidator : CustomValidationRule() {
    override fun getRuleId(): String = "profiler_timeline_group_validator"

    override fun doValidate(data: String, context: EventContext): ValidationResultType {
      val pluginInfo = findPlugin(data) ?: return ValidationResultType.REJECTED
      return if (pluginInfo.isSafeToReport()) ValidationResultType.ACCEPTED else ValidationResultType.THIRD_PARTY
    }

    /**
     * Matches against timelineGroups. The first allow-list containing the group decides which
     * plugin is checked.
     */
    private fun findPlugin(group: String): PluginInfo? {
      val allowedList = ProfilerStatisticsAllowedList.withApplicableExtensions { sequence ->
        sequence.firstOrNull { it.timelineGroups.contains(group) }
      } ?: return null
      return getPluginInfo(allowedList.javaClass)
    }
  }

  /**
   * Validates snapshot import sources. There is no plugin lookup, so values are only accepted or
   * rejected, never THIRD_PARTY.
   */
  class SnapshotImportSourceValidator : CustomValidationRule() {
    override fun getRuleId(): String = "snapshot_import_source_validator"

    /**
     * Standard action places are accepted first.
     */
    override fun doValidate(data: String, context: EventContext): ValidationResultType {
      if (ActionPlaces.isCommonPlace(data)) return ValidationResultType.ACCEPTED
      // Any other accepted value must appear in allowedNonActionPlaceNames.
      if (allowedNonActionPlaceNames.contains(data)) return ValidationResultType.ACCEPTED
      return ValidationResultType.REJECTED
    }
  }

  /**
   * Validates snapshot type names against the registered dump parser providers.
   */
  class SnapshotTypeValidator : CustomValidationRule() {
    override fun getRuleId(): String = "profiler_snapshot_type"

    override fun doValidate(data: String, context: EventContext): ValidationResultType {
      // These two literal types are accepted before any provider lookup.
      if (data == "hprof.readOnly" || data == "hprof.readWrite") return ValidationResultType.ACCEPTED
      // Providers are matched by name. The first match's defining plugin decides between ACCEPTED
      // and THIRD_PARTY.
      val provider: ProfilerDumpParserProvider = getProfilerDumpParserProviders().firstOrNull { it.name == data }
                                                 ?: return ValidationResultType.REJECTED
      return if (getPluginInfo(provider.javaClass).isSafeToReport()) ValidationResultType.ACCEPTED
      else ValidationResultType.THIRD_PARTY
    }
  }
}
