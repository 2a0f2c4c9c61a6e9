// Stand-in for the AI service's code completion task of the completion model: the parameters of one call.
package ai.grazie.gen.tasks.code.complete.mellum

import ai.grazie.model.task.id.TaskDescriptor

object CodeCompleteMellumTaskDescriptor : TaskDescriptor {
  override val id: String = "code-complete-mellum"
}

class ContextItem(val origin: String, val filepath: String, val content: String)

class CodeCompleteMellumTaskParams(
  val prefix: String,
  val suffix: String,
  val language: Language,
  val filepath: String,
  val multiline: Boolean,
  val contextItems: List<ContextItem>,
  val isExplicitRequest: Boolean,
  val useControlModel: UseControlModel,
  val debug: Boolean,
  val skipCache: Boolean,
) {
  enum class Language { KOTLIN, PYTHON, JAVA, HCL, OTHER }

  enum class UseControlModel { ON, OFF, SILENT }
}
