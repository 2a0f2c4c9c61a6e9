/*
 * Turns checked completion parameters into task calls: each builder pairs its parameters with a
 * task id taken from a task descriptor. The fast and Mellum builders use the Default tag and pass
 * their parameters as they are; the web builder unwraps the parameters its wrapper holds.
 */
package com.intellij.ml.llm.grazie.adapters.tasksFacade

import ai.grazie.gen.tasks.code.complete.llm.fast.CodeCompleteFastTaskDescriptor
import ai.grazie.gen.tasks.code.complete.llm.fast.CodeCompleteFastTaskParams
import ai.grazie.gen.tasks.code.complete.mellum.CodeCompleteMellumTaskDescriptor
import ai.grazie.gen.tasks.code.complete.mellum.CodeCompleteMellumTaskParams
import ai.grazie.model.task.id.TaskID
import ai.grazie.model.task.id.TaskTag
import ai.grazie.model.task.id.taskId
import ai.grazie.model.task.library.v2.Default
import com.intellij.ml.llm.grazie.util.CloudCompletionMellumParamsForJSOnlyAndOnlyWhileWeDoNotUpdateLibrariesNetworkImpl

/** A task call whose parameters hold only texts that may be sent. */
class PrivacySafeTaskCallData(val taskId: TaskID, val parameters: Any)

class CodeCompleteFastTaskCallDataBuilder(private val params: CodeCompleteFastTaskParams) {
  fun build(): PrivacySafeTaskCallData = PrivacySafeTaskCallData(CodeCompleteFastTaskDescriptor.taskId(Default.tag), params)
}

class CodeCompleteMellumTaskCallDataBuilder(private val params: CodeCompleteMellumTaskParams) {
  fun build(): PrivacySafeTaskCallData = PrivacySafeTaskCallData(CodeCompleteMellumTaskDescriptor.taskId(Default.tag), params)
}

/** The code completion task of web languages, a variant of the task with the same parameters. */
class CodeCompleteMellumWebTaskCallDataBuilder(private val params: CloudCompletionMellumParamsForJSOnlyAndOnlyWhileWeDoNotUpdateLibrariesNetworkImpl) {
  /**
   * This uses the same descriptor and parameter type as CodeCompleteMellumTaskCallDataBuilder, so
   * the only thing that tells the two calls apart is the TaskTag "web" in place of Default.
   */
  fun build(): PrivacySafeTaskCallData = PrivacySafeTaskCallData(CodeCompleteMellumTaskDescriptor.taskId(TaskTag("web")), params.params)
}
