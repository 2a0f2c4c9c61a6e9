// Stand-in for the AI service's streamed task answers.
package ai.grazie.model.task.data.v3

sealed class TaskStreamData

class TaskStreamText(val content: String) : TaskStreamData()
