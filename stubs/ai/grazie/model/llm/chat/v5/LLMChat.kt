// Stand-in for the AI service's chat model: the messages of one chat request.
package ai.grazie.model.llm.chat.v5

sealed class LLMChatMessage(val text: String) {
  class System(text: String) : LLMChatMessage(text)
  class User(text: String) : LLMChatMessage(text)
}

class LLMChat(val messages: List<LLMChatMessage>) {
  companion object
}
