// Stand-in for the AI service's client: this machine has no AI service, so every request is refused as not signed in; only a test's own call can serve answers.
package ai.grazie.client

import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.prompt.LLMPromptID
import ai.grazie.model.task.id.TaskID
import ai.grazie.utils.attributes.Attributes
import kotlinx.coroutines.flow.Flow

class NotSignedInException : IllegalStateException("Not signed in to the AI service")

object GrazieServiceClient {
  /** One request as the service gets it: a chat, or a task with its parameters. */
  class Request(val promptId: LLMPromptID?, val chat: LLMChat?, val task: TaskID?, val taskParameters: Any?, val attributes: Attributes?)

  /** What a test lets the service answer. */
  class Served(val profiles: List<LLMProfileID>, val tasks: List<TaskID>, val answer: (Request) -> Flow<String>)

  @Volatile
  private var served: Served? = null

  /** Streams the answer to [request]. */
  fun send(request: Request): Flow<String> = (served ?: throw NotSignedInException()).answer(request)

  /** The model profiles the user may use. */
  fun availableProfiles(): List<LLMProfileID> = (served ?: throw NotSignedInException()).profiles

  /** The tasks the user may run. */
  fun availableTasks(): List<TaskID> = (served ?: throw NotSignedInException()).tasks

  /** Lets a test answer requests; null refuses them again. */
  fun serveForTests(served: Served?) {
    this.served = served
  }
}
