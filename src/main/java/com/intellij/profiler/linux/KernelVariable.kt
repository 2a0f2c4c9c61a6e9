package com.intellij.profiler.linux

import com.intellij.openapi.project.Project
import java.io.File

/** A kernel setting under /proc/sys that a profiler needs at [requiredValue]; [isValid] says whether a value does. */
class KernelVariable(val path: String, val requiredValue: String, private val isValid: (String) -> Boolean) {
  fun validate(): VariableValidationResult =
    try {
      // trim drops the trailing newline, so the comparison sees the bare value.
      val value = File(path).readText().trim()
      if (isValid(value)) OK else WrongValue(value)
    }
    catch (e: Exception) {
      // Any failure, such as a missing file or a denied read, becomes CannotRead. The exception's
      // class name stands in when it has no message.
      CannotRead(e.message ?: e.javaClass.simpleName)
    }

  override fun toString(): String = path

  /**
   * A perf_event_paranoid value that is not an integer counts as Int.MAX_VALUE and fails. Any
   * integer up to 1, negatives included, passes. kptr_restrict must be exactly "0".
   */
  companion object {
    /** What async-profiler needs for kernel stacks and symbols: perf events for users, and kernel addresses shown. */
    val ASYNC_PROFILER_VARIABLES: List<KernelVariable> = listOf(
      KernelVariable("/proc/sys/kernel/perf_event_paranoid", "1") { (it.toIntOrNull() ?: Int.MAX_VALUE) <= 1 },
      KernelVariable("/proc/sys/kernel/kptr_restrict", "0") { it == "0" }
    )
  }
}

sealed class VariableValidationResult
object OK : VariableValidationResult()
class WrongValue(val actualValue: String) : VariableValidationResult()
class CannotRead(val reason: String) : VariableValidationResult()

sealed class ValidationResult
object AllVariablesAreOK : ValidationResult()
class HasInvalidVariables(val result: Map<KernelVariable, VariableValidationResult>, val fixer: KernelVariablesFixer) : ValidationResult()

/** Shows the user the commands that set the invalid variables. */
open class KernelVariablesFixer {
  open fun fix(project: Project, result: Map<KernelVariable, VariableValidationResult>) {
    InfoDialog(result, project).show()
  }
}
