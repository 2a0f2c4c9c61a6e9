// Stand-in for the AI service's id of a prompt kind, as its quota and logs count requests.
package ai.grazie.model.llm.prompt

data class LLMPromptID(val id: String)
