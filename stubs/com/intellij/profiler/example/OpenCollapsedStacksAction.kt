// Example caller of the profiler views (not host code): does a profiling back end's part by reading a collapsed-stacks file or a DTrace dump.
package com.intellij.profiler.example

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.profiler.DummyCallTreeBuilder
import com.intellij.profiler.ProfilerDumpPanel
import com.intellij.profiler.ProfilerToolWindowManager
import com.intellij.profiler.api.CallTreeBuildingData
import com.intellij.profiler.MainCallTreeNode
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.api.LazyCallTreeModelProviderImpl
import com.intellij.profiler.api.MultipleCallTreesProfilerData
import com.intellij.profiler.api.SamplesCountMetric
import com.intellij.profiler.api.SamplingProfilerData
import com.intellij.profiler.api.SingleCallTreeProfilerData
import com.intellij.profiler.api.ValueMetric
import com.intellij.profiler.dtrace.AGGREGATED_DATA_TAG
import com.intellij.profiler.dtrace.CPU_TAG
import com.intellij.profiler.dtrace.FullDumpParser
import com.intellij.profiler.linux.AllVariablesAreOK
import com.intellij.profiler.linux.HasInvalidVariables
import com.intellij.profiler.linux.KernelVariable
import com.intellij.profiler.linux.OK
import com.intellij.profiler.linux.checkKernelVariablesOnLinuxOnly
import com.intellij.profiler.profilerMessage
import com.intellij.profiler.model.JVMThread
import com.intellij.profiler.model.NativeCall
import com.intellij.profiler.model.NativeThread
import com.intellij.profiler.model.NoThreadInfoInProfilerData
import com.intellij.profiler.ui.BaseCallStackElementRenderer
import com.intellij.profiler.ui.grouping.FoldingNodesGroup
import com.intellij.profiler.ui.grouping.ProfilerNodesGrouper
import java.io.File

/**
 * Reads collapsed stacks, one sample line each: frames from the root down joined by ';', a space and the count, as in
 * `main;run;parse 12`. A first frame `[name tid=N]` names the thread (async-profiler's --threads output).
 */
object CollapsedStacks {
  private val threadFrame = Regex("""\[(.*?)(?: tid=(\d+))?]""")

  fun parse(lines: Sequence<String>): DummyCallTreeBuilder<NativeCall> {
    val builder = DummyCallTreeBuilder<NativeCall>(listOf(ChainGrouper))
    for ((index, line) in lines.withIndex()) {
      if (line.isBlank()) continue
      val stack = line.substringBeforeLast(' ').trim()
      val count = line.substringAfterLast(' ').trim().toLongOrNull()
      require(count != null && line.trim().contains(' ')) { "Line ${index + 1} is not 'frame;frame;... count': $line" }
      val frames = stack.split(';').filter { it.isNotEmpty() }
      val thread = frames.firstOrNull()?.let { threadFrame.matchEntire(it) }
      if (thread != null) {
        builder.addStack(JVMThread(thread.groupValues[1], thread.groupValues[2]), frames.drop(1).map { NativeCall("", it) }, count)
      }
      else {
        builder.addStack(NoThreadInfoInProfilerData, frames.map { NativeCall("", it) }, count)
      }
    }
    return builder
  }

  fun toProfilerData(file: File): SingleCallTreeProfilerData {
    val builder = file.bufferedReader().useLines { parse(it) }
    return SingleCallTreeProfilerData(
      CallTreeBuildingData(CPU_TAG, BaseCallStackElementRenderer.Default, SamplesCountMetric, LazyCallTreeModelProviderImpl(builder)))
  }
}

/** Folds each chain of three or more calls that have one callee each into a group. */
object ChainGrouper : ProfilerNodesGrouper {
  override fun isApplicable(node: MainCallTreeNode<*>): Boolean = node.callOrNull != null && node.children.size == 1

  override fun <T : BaseCallStackElement> groupWithRootNode(node: MainCallTreeNode<T>): FoldingNodesGroup<T>? {
    var end = node
    while (end.children.size == 1) end = end.children.single()
    return if (end.depth - node.depth >= 2) FoldingNodesGroup(node, listOf(end)) else null
  }
}

/** Reads the output of the DTrace scripts: IO reads and writes in bytes, and CPU samples, per thread id and stack. */
object DTraceDump {
  private object BytesMetric : ValueMetric {
    override val name: String get() = "Bytes"
    override val unit: String get() = "B"

    override fun format(value: Long): String = value.toString()
  }

  fun isDump(file: File): Boolean = file.useLines { lines -> lines.any { it.startsWith(AGGREGATED_DATA_TAG) } }

  fun toProfilerData(file: File): MultipleCallTreesProfilerData {
    val parser = FullDumpParser({ NativeThread(it, it) }, { NativeCall.read(it) ?: NativeCall("", it) })
    file.bufferedReader().use { parser.parse(it) }
    return MultipleCallTreesProfilerData(parser.getChartBuilders().map { (event, builder) ->
      CallTreeBuildingData(event, BaseCallStackElementRenderer.Default, if (event == CPU_TAG) SamplesCountMetric else BytesMetric,
                           LazyCallTreeModelProviderImpl(builder))
    })
  }
}

/** Opens the picked collapsed-stacks file or DTrace dump in a tab of the profiler tool window. */
class OpenCollapsedStacksAction : DumbAwareAction() {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = e.project != null && e.getData(CommonDataKeys.VIRTUAL_FILE)?.isDirectory == false
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val file = File(e.getData(CommonDataKeys.VIRTUAL_FILE)?.path ?: return)
    val manager = ProfilerToolWindowManager.getInstance(project)
    val data: SamplingProfilerData = try {
      if (DTraceDump.isDump(file)) DTraceDump.toProfilerData(file) else CollapsedStacks.toProfilerData(file)
    }
    catch (ex: Exception) {
      manager.showErrorBalloon(ex.message ?: ex.toString())
      return
    }
    manager.addProfilerDumpTab(ProfilerDumpPanel(project, data, file.name, null, null, file.path))
  }
}

/** Checks the kernel variables async-profiler needs, as a back end does before it starts; shows the fix when some are off. */
class CheckKernelVariablesAction : DumbAwareAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    when (val result = checkKernelVariablesOnLinuxOnly(KernelVariable.ASYNC_PROFILER_VARIABLES)) {
      is AllVariablesAreOK -> ProfilerToolWindowManager.getInstance(project).showInfoBalloon(profilerMessage("profiler.kernel.vars.ok"))
      is HasInvalidVariables -> {
        ProfilerToolWindowManager.getInstance(project).showWarningBalloon(
          profilerMessage("profiler.kernel.vars.change", "async-profiler") + " " +
          result.result.filterValues { it !is OK }.keys.joinToString { "${it.path} = ${it.requiredValue}" })
        result.fixer.fix(project, result.result)
      }
    }
  }
}
