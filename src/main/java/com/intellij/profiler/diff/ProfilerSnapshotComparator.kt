package com.intellij.profiler.diff

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.profiler.profilerMessage
import com.intellij.profiler.ProfilerToolWindowManager
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.api.CallTreeBuildingData
import com.intellij.profiler.api.DiffProfilerData
import com.intellij.profiler.api.LazyCallTreeModelProviderWithProgress
import com.intellij.profiler.api.MultipleCallTreesProfilerData
import com.intellij.profiler.api.SamplingProfilerData
import com.intellij.profiler.api.SingleCallTreeProfilerData
import com.intellij.profiler.model.AllThreadsMerged
import com.intellij.profiler.model.NoThreadInfoInProfilerData
import com.intellij.profiler.model.RichCallTreeModel
import com.intellij.profiler.model.ThreadInfo
import com.intellij.profiler.model.createRichCallTreeModel
import com.intellij.profiler.model.noThreadInfoInThreadList
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector

/**
 * Find matching events in both snapshots and merge their call trees
 * Matching is done by comparison of `readableStateName` of trees.
 * If there are several matching events, their call trees will be merged together (two matching events from snapshot1 + one matching event from snapshot2 -> 2 diff trees = 2 compared events).
 */
class ProfilerSnapshotComparator(
  private val project: Project?,
  private val callStackElementsCombiner: ProfilerCallStackElementsCombiner = ProfilerCallStackElementsCombiner.Default,
) {

  companion object {
    private val LOG by lazy { Logger.getInstance(ProfilerSnapshotComparator::class.java) }
  }

  /**
   * Returns [DiffProfilerData] where trees are merged together from the same event locations
   */
  fun compare(firstData: SamplingProfilerData, secondData: SamplingProfilerData): DiffProfilerData {
    val startTimeMs = System.currentTimeMillis()
    // Each first-snapshot tree pairs with the first second-snapshot tree of the same
    // readableStateName, and unmatched trees are dropped. For example, first [cpu, cpu, alloc] and
    // second [cpu] give two pairs, both using the same second cpu tree.
    val treesToCompare = matchProfilerTrees(firstData, secondData)
    // With no matches the user is told, yet an empty diff is still returned.
    if (treesToCompare.isEmpty()) {
      LOG.info("Nothing to compare: there are no matching events. First dump: ${firstData.trees.map { it.readableStateName }}, second dump: ${secondData.trees.map { it.readableStateName }}")
      showErrorBalloon(profilerMessage("ui.diff.info.nothing.to.compare"))
    }
    val resultTrees = treesToCompare.map { (firstTree, secondTree) -> getDiff(firstTree, secondTree) }
    // Each side has one tree, so at most one pair exists. If their names differ, resultTrees is
    // empty and an empty multiple-trees result is returned.
    val compareResult: SamplingProfilerData = if (firstData is SingleCallTreeProfilerData && secondData is SingleCallTreeProfilerData && resultTrees.isNotEmpty()) {
      require(resultTrees.size == 1) { "Unexpected number of trees: both dumps can have only one tree but the diff contains ${resultTrees.size}" }
      SingleCallTreeProfilerData(resultTrees.single())
    }
    else {
      MultipleCallTreesProfilerData(resultTrees)
    }
    // The time covers matching and setting up providers only. The tree merge runs later inside
    // each provider.
    ProfilerUsageTriggerCollector.logDiffCreated(project, System.currentTimeMillis() - startTimeMs)
    return DiffProfilerData(compareResult)
  }

  private fun matchProfilerTrees(firstData: SamplingProfilerData,
                                 secondData: SamplingProfilerData): List<Pair<CallTreeBuildingData, CallTreeBuildingData>> =
    firstData.trees.mapNotNull { firstTree ->
      secondData.trees.firstOrNull { secondTree -> firstTree.readableStateName == secondTree.readableStateName }?.let {
        firstTree to it
      }
    }

  /**
   * The result keeps the name, renderer, metric and id of the first tree. The second tree
   * contributes only its model.
   */
  private fun getDiff(firstTree: CallTreeBuildingData,
                      secondTree: CallTreeBuildingData): CallTreeBuildingData =
    CallTreeBuildingData(
      firstTree.readableStateName,
      firstTree.renderer,
      firstTree.metric,
      LazyCallTreeModelProviderWithProgress { progressIndicator ->
        createEntry(firstTree.readableStateName,
                    firstTree.callTreeModelProvider.model,
                    secondTree.callTreeModelProvider.model, progressIndicator)
          ?.let { mapOf(it) }.orEmpty()
      },
      firstTree.id
    )

  /**
   * Merge thread info together and merge their call trees. Only single thread or single "all threads merged" group are supported
   *
   * @return NULL if there is no correct way to match threads
   */
  @Throws(ProcessCanceledException::class)
  private fun createEntry(eventIdentifier: String,
                          firstModel: Map<ThreadInfo, RichCallTreeModel<BaseCallStackElement>>,
                          secondModel: Map<ThreadInfo, RichCallTreeModel<BaseCallStackElement>>,
                          progressIndicator: ProgressIndicator): Pair<ThreadInfo, RichCallTreeModel<BaseCallStackElement>>? {
    if (firstModel.keys.noThreadInfoInThreadList() && secondModel.keys.noThreadInfoInThreadList()) {
      return NoThreadInfoInProfilerData to getDiff(
        firstModel.getValue(NoThreadInfoInProfilerData),
        secondModel.getValue(NoThreadInfoInProfilerData),
        progressIndicator
      )
    }
    // Otherwise both sides need an all-threads-merged entry. Individual threads are never matched.
    val first = firstModel[AllThreadsMerged]
    val second = secondModel[AllThreadsMerged]
    if (first != null && second != null) {
      return AllThreadsMerged to getDiff(first, second, progressIndicator)
    }
    // A blank event name gets a message that does not mention it.
    val message = if (eventIdentifier.isBlank()) {
      profilerMessage("ui.diff.info.incompatible.thread.layouts.no.identifier")
    }
    else {
      profilerMessage("ui.diff.info.incompatible.thread.layouts", eventIdentifier)
    }
    showErrorBalloon(message)
    // The provider turns this null into an empty map, so the diff tree has no threads.
    return null
  }

  /**
   * Without a project no balloon is shown.
   */
  private fun showErrorBalloon(message: String) {
    project?.let { ProfilerToolWindowManager.getInstance(it).showErrorBalloon(message) }
  }

  @Throws(ProcessCanceledException::class)
  private fun getDiff(firstModel: RichCallTreeModel<BaseCallStackElement>,
                      secondModel: RichCallTreeModel<BaseCallStackElement>,
                      progressIndicator: ProgressIndicator): RichCallTreeModel<BaseCallStackElement> =
    createRichCallTreeModel(
      RegularProfilerSnapshotsComparisonStrategy(callStackElementsCombiner).getDiff(firstModel.callTree, secondModel.callTree,
                                                                                    progressIndicator))
}
