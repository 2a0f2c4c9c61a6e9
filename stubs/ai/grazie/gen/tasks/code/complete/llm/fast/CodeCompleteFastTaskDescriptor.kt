// Stand-in for the AI service's fast code completion task: the parameters of one call.
package ai.grazie.gen.tasks.code.complete.llm.fast

import ai.grazie.model.task.id.TaskDescriptor

object CodeCompleteFastTaskDescriptor : TaskDescriptor {
  override val id: String = "code-complete-fast"
}

class CodeCompleteFastTaskParams(val prefix: String, val suffix: String, val filepath: String, val language: String)
