// Stand-in for the AI service's task that completes one line of prose.
package ai.grazie.gen.tasks.text.complete.oneLine.trfNlc

import ai.grazie.model.task.id.TaskDescriptor

object TextOneLineCompleteTaskDescriptor : TaskDescriptor {
  override val id: String = "text-complete-one-line"
}
