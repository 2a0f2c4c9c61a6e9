/*
 * Builds dtrace D scripts that sample a target process's user stacks and bracket each aggregation
 * dump with marker strings that the output parser can find. The settings default to a dtrace found
 * on disk, a frequency of 997 and "-q". cpuProfilerScript turns the settings into a DTraceScript,
 * and startDTraceProcessNew runs that script for a pid through a SudoProcessHandler.
 */
package com.intellij.profiler.dtrace

import com.intellij.execution.configurations.PathEnvironmentVariableUtil
import com.intellij.profiler.sudo.SudoProcessHandler
import java.io.File

/**
 * BEGIN prints this text once dtrace has attached, and END prints the stopped text before the data
 * dumps.
 */
const val DTRACE_ATTACHED_MSG = "DTrace attached"
const val DTRACE_STOPPED_MSG = "DTrace stopped"
const val DTRACE_FAILED_TO_GRAB_PID = "dtrace: failed to grab pid"
const val DTRACE_CANNOT_INSTRUMENT_TRANSLATED_PROCESSES = "DTrace cannot instrument translated processes"

const val IO_READ_TAG = "IO Read"
const val IO_WRITE_TAG = "IO Write"
const val CPU_TAG = "CPU Samples"

const val AGGREGATED_DATA_TAG = "<aggregated-data-tag>"
/**
 * Each dump starts with the tag, its name and "</data-start>", and it ends with the tag and
 * "</data-end>".
 */
const val IO_READ_DATA_START_MSG = "$AGGREGATED_DATA_TAG$IO_READ_TAG</data-start>"
const val IO_WRITE_DATA_START_MSG = "$AGGREGATED_DATA_TAG$IO_WRITE_TAG</data-start>"
const val CPU_DATA_START_MSG = "$AGGREGATED_DATA_TAG$CPU_TAG</data-start>"
const val AGGREGATED_DATA_STOP_MSG = "$AGGREGATED_DATA_TAG</data-end>"

/**
 * Records at most 500 user frames per stack; deeper stacks are cut off.
 */
private const val USTACK_DEPTH = 500

/**
 * Fires on the return of each read* syscall in the target pid, skips failed calls that return -1,
 * and sums the bytes per thread and stack.
 */
private const val READ_PROBE = "syscall::read*:return" +
                               "/pid == \$target && (int)arg1 != -1/" +
                               "{@read_bytes[tid, ustack($USTACK_DEPTH)] = sum(arg1);}"

private const val WRITE_PROBE = "syscall::write*:return" +
                                "/pid == \$target && (int)arg1 != -1/" +
                                "{@write_bytes[tid, ustack($USTACK_DEPTH)] = sum(arg1);}"

private fun cpuProbe(frequency: Int): String {
  require(frequency > 0)
  // For example, a frequency of 997 gives " profile-997", which counts one sample per thread and
  // stack on each tick in the target pid.
  return " profile-$frequency" +
         "/pid == \$target/" +
         "{@stacks[tid, ustack($USTACK_DEPTH)] = count();}"
}

private fun cpuAndIOProfilerScriptWithMarkers(frequency: Int): String = ("""BEGIN{printf("$DTRACE_ATTACHED_MSG");}
$READ_PROBE
$WRITE_PROBE
${cpuProbe(frequency)}
END{printf("$DTRACE_STOPPED_MSG\n");
printf("$IO_READ_DATA_START_MSG\n"); printa(@read_bytes); printf("$AGGREGATED_DATA_STOP_MSG\n");
printf("$IO_WRITE_DATA_START_MSG\n"); printa(@write_bytes); printf("$AGGREGATED_DATA_STOP_MSG\n");
printf("$CPU_DATA_START_MSG\n"); printa(@stacks); printf("$AGGREGATED_DATA_STOP_MSG\n");}""")

private fun cpuProfilerScriptWithMarkers(frequency: Int): String = ("""BEGIN{printf("$DTRACE_ATTACHED_MSG");}
${cpuProbe(frequency)}
END{printf("$DTRACE_STOPPED_MSG\n");
printf("$CPU_DATA_START_MSG\n"); printa(@stacks); printf("$AGGREGATED_DATA_STOP_MSG\n");}""")

private val defaultDTracePath = File("/usr/sbin/dtrace")

/**
 * Uses /usr/sbin/dtrace if it exists and is executable, then a dtrace found on PATH, and otherwise
 * an empty string.
 */
private fun tryToFindDTrace(): String {
  return if (defaultDTracePath.exists() && defaultDTracePath.canExecute()) defaultDTracePath.path
  else PathEnvironmentVariableUtil.findInPath("dtrace")?.path ?: ""
}

/**
 * Computed once on first access, so a dtrace installed later is not picked up.
 */
val defaultDTraceSettings: SimpleProfilerSettingsState by lazy {
  SimpleProfilerSettingsState().also {
    it.executablePath = tryToFindDTrace()
    it.samplingFrequency = 997
    it.defaultCmdArgs = mutableListOf("-q")
  }
}

fun SimpleProfilerSettingsState.cpuProfilerScript(): DTraceScript = DTraceScript(
  executablePath!!,
  defaultCmdArgs,
  cpuProfilerScriptWithMarkers(samplingFrequency)
)

fun startDTraceProcessNew(
  pid: Int,
  dTraceScript: DTraceScript,
  sudoPasswordSupplier: () -> String,
  onWrongSudoPassword: () -> Unit = {},
  onCantSendSudoSignal: (Int) -> Unit = {}
): SudoProcessHandler {
  // The sudo callbacks are passed through, and the full command line comes from the script for the
  // given pid.
  return SudoProcessHandler(dTraceScript.generateFullCmd(pid), sudoPasswordSupplier, onWrongSudoPassword, onCantSendSudoSignal)
}
