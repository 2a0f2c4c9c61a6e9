// Stand-in for the AI service's model parameters.
package ai.grazie.model.llm.parameters

import ai.grazie.utils.attributes.Attributes

object LLMParameters {
  val temperature: Attributes.Key<Double> = Attributes.Key("llm.parameters.temperature")
}
