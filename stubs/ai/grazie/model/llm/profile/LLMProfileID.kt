// Stand-in for the AI service's id of a model profile.
package ai.grazie.model.llm.profile

data class LLMProfileID(val id: String)
