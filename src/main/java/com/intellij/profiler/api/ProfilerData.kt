package com.intellij.profiler.api

import com.intellij.openapi.Disposable
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.profiler.CallTreeBuilder
import com.intellij.profiler.model.RichCallTreeModel
import com.intellij.profiler.model.ThreadInfo
import com.intellij.profiler.model.createRichCallTreeModel
import com.intellij.profiler.ui.BaseCallStackElementRenderer
import com.intellij.profiler.ui.MainCallTreeDataComponent
import java.io.File
import javax.swing.JComponent

/** What a profiler hands the views: it makes the component of its dump tab. */
abstract class ProfilerData {
  abstract fun createTopLevelComponent(project: Project, parentDisposable: Disposable): JComponent

  /** Drops per-line data once the performance hints have read it. */
  open fun clearLineData() {}
}

/** Sampled call trees, one per event (CPU samples, allocations, IO reads ...). */
open class SamplingProfilerData(val trees: List<CallTreeBuildingData>) : ProfilerData() {
  override fun createTopLevelComponent(project: Project, parentDisposable: Disposable): JComponent =
    MainCallTreeDataComponent(project, this, parentDisposable)

  /** The data of a sub-tree tab: one event's trees, under this data's kind. */
  open fun createSubTreeProfilerData(tree: CallTreeBuildingData): SamplingProfilerData = SingleCallTreeProfilerData(tree)
}

class SingleCallTreeProfilerData(tree: CallTreeBuildingData) : SamplingProfilerData(listOf(tree))

class MultipleCallTreesProfilerData(trees: List<CallTreeBuildingData>) : SamplingProfilerData(trees)

/** The comparison of two snapshots: its trees hold diff values. */
class DiffProfilerData(val delegate: SamplingProfilerData) : SamplingProfilerData(delegate.trees) {
  /**
   * A sub-tree of a diff stays a diff, so its tab also shows diff values.
   */
  override fun createSubTreeProfilerData(tree: CallTreeBuildingData): SamplingProfilerData = DiffProfilerData(SingleCallTreeProfilerData(tree))
}

/** One event's call trees, built on first use. */
class CallTreeBuildingData(
  val readableStateName: String,
  val renderer: BaseCallStackElementRenderer,
  val metric: ValueMetric,
  val callTreeModelProvider: LazyCallTreeModelProvider,
  val id: String = readableStateName
) {
  companion object {
    /**
     * The empty name is also the id, and the model is an empty map.
     */
    @JvmField
    val EMPTY: CallTreeBuildingData =
      CallTreeBuildingData("", BaseCallStackElementRenderer.Default, SamplesCountMetric, LazyCallTreeModelProviderWithProgress { emptyMap() })
  }
}

/** The per-thread models of one event. */
interface LazyCallTreeModelProvider {
  val model: Map<ThreadInfo, RichCallTreeModel<BaseCallStackElement>>
}

/** Builds the trees of [dataBuilder] once, when first asked. */
class LazyCallTreeModelProviderImpl(private val build: () -> Map<ThreadInfo, RichCallTreeModel<BaseCallStackElement>>) : LazyCallTreeModelProvider {
  /**
   * The builder runs only when the model is first read.
   */
  constructor(dataBuilder: CallTreeBuilder<out BaseCallStackElement>) :
    this({ dataBuilder.buildCallTree().mapValues { (_, tree) -> createRichCallTreeModel<BaseCallStackElement>(tree) } })

  /**
   * Kotlin's default lazy is synchronized, so concurrent first readers build the trees once.
   */
  override val model: Map<ThreadInfo, RichCallTreeModel<BaseCallStackElement>> by lazy { build() }
}

/** Computes the models once, when first asked, under a progress indicator that can cancel it. */
class LazyCallTreeModelProviderWithProgress(
  private val compute: (ProgressIndicator) -> Map<ThreadInfo, RichCallTreeModel<BaseCallStackElement>>
) : LazyCallTreeModelProvider {
  /**
   * Until installIndicator is called, the build runs under an indicator that is never cancelled.
   */
  private var indicator: ProgressIndicator = EmptyProgressIndicator()

  /** The indicator the build runs under, when it is installed before [model] is first read. */
  fun installIndicator(indicator: ProgressIndicator) {
    // Has no effect once model has been read, because the lazy value is then fixed.
    this.indicator = indicator
  }

  override val model: Map<ThreadInfo, RichCallTreeModel<BaseCallStackElement>> by lazy { compute(indicator) }
}

/** A dump file on disk; opened tabs hold it, so that it is not removed while shown. */
class ProfilerDumpDescriptor(val file: File) {
  @Volatile
  var openCount: Int = 0
    private set

  @Synchronized
  fun markOpened() {
    openCount++
  }

  @Synchronized
  fun release() {
    // Pair each call with a markOpened, or the count goes negative.
    openCount--
  }
}

/** Writes the data of a profiling session to a dump file. */
fun interface ProfilerDumpWriter {
  fun write(file: File)
}
