/*
 * Checks kernel variables and folds the per-variable results into one ValidationResult. The result
 * is AllVariablesAreOK when nothing fails or checking is skipped, and otherwise
 * HasInvalidVariables holding every result plus a fixer.
 */
package com.intellij.profiler.linux

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.registry.Registry

internal val LOG = Logger.getInstance("#com.intellij.profiler.linux.KernelVariablesValidator")

/**
 * An empty collection yields AllVariablesAreOK, because all() over no values is true.
 */
private fun validateVariables(variables: Collection<KernelVariable>, fixer: KernelVariablesFixer): ValidationResult =
  variables.associateWith { it.validate() }.let { result ->
    if (result.values.all { it is OK })
      AllVariablesAreOK
    else
      HasInvalidVariables(result, fixer)
  }

fun checkKernelVariablesOnLinuxOnly(variables: List<KernelVariable>): ValidationResult =
  if (!SystemInfo.isLinux) AllVariablesAreOK else checkKernelVariables(variables)

/**
 * Validation runs only when the registry flag is on. When it is off, the variables are never read
 * and the result is all OK.
 */
fun checkKernelVariables(variables: List<KernelVariable>): ValidationResult =
  if (!Registry.`is`("linux.kernel.variables.validate.every.time"))
    AllVariablesAreOK
  else
    validateVariables(variables, KernelVariablesFixer())

fun checkKernelVariables(variables: List<KernelVariable>, fixer: KernelVariablesFixer): ValidationResult =
  if (!Registry.`is`("linux.kernel.variables.validate.every.time"))
    AllVariablesAreOK
  else
    validateVariables(variables, fixer)
