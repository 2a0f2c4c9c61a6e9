// Example caller of the profiler views (not host code): does a profiling back end's part by reading a collapsed-stacks file.
package com.intellij.profiler.example

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.profiler.DummyCallTreeBuilder
import com.intellij.profiler.ProfilerDumpPanel
import com.intellij.profiler.ProfilerToolWindowManager
import com.intellij.profiler.api.CallTreeBuildingData
import com.intellij.profiler.api.LazyCallTreeModelProviderImpl
import com.intellij.profiler.api.SamplesCountMetric
import com.intellij.profiler.api.SingleCallTreeProfilerData
import com.intellij.profiler.linux.AllVariablesAreOK
import com.intellij.profiler.linux.HasInvalidVariables
import com.intellij.profiler.linux.KernelVariable
import com.intellij.profiler.linux.OK
import com.intellij.profiler.linux.checkKernelVariablesOnLinuxOnly
import com.intellij.profiler.profilerMessage
import com.intellij.profiler.model.JVMThread
import com.intellij.profiler.model.NativeCall
import com.intellij.profiler.model.NoThreadInfoInProfilerData
import com.intellij.profiler.ui.BaseCallStackElementRenderer
import java.io.File

/**
 * Reads collapsed stacks, one sample line each: frames from the root down joined by ';', a space and the count, as in
 * `main;run;parse 12`. A first frame `[name tid=N]` names the thread (async-profiler's --threads output).
 */
object CollapsedStacks {
  private val threadFrame = Regex("""\[(.*?)(?: tid=(\d+))?]""")

  fun parse(lines: Sequence<String>): DummyCallTreeBuilder<NativeCall> {
    val builder = DummyCallTreeBuilder<NativeCall>()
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
      CallTreeBuildingData(file.name, BaseCallStackElementRenderer.Default, SamplesCountMetric, LazyCallTreeModelProviderImpl(builder)))
  }
}

/** Opens the picked collapsed-stacks file in a tab of the profiler tool window. */
class OpenCollapsedStacksAction : DumbAwareAction() {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = e.project != null && e.getData(CommonDataKeys.VIRTUAL_FILE)?.isDirectory == false
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val file = File(e.getData(CommonDataKeys.VIRTUAL_FILE)?.path ?: return)
    val manager = ProfilerToolWindowManager.getInstance(project)
    val data = try {
      CollapsedStacks.toProfilerData(file)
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
