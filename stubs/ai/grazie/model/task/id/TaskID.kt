// Stand-in for the AI service's task ids: a task and the tag of its variant.
package ai.grazie.model.task.id

data class TaskTag(val name: String)

data class TaskID(val id: String, val tag: TaskTag)

/** A task the AI service runs. */
interface TaskDescriptor {
  val id: String
}

fun TaskDescriptor.taskId(tag: TaskTag): TaskID = TaskID(id, tag)
