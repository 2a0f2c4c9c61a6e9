package com.intellij.ml.inline.completion.impl.relevance

/** How the local filter model treats proposals. */
enum class FilterModelState { UseDefault, UseVersion2, Silent }

/** What the local filter model says of a proposal. */
data class RelevanceModelResponse(val decision: Decision, val score: Double?) {
  enum class Decision { PASS, SKIP, RANDOM_PASS }
}

/** The local filter model of a language. */
interface RelevanceModelService {
  /**
   * Holds the shared instance to use where a language has no model.
   */
  companion object {
    /** There is no model: every proposal passes. */
    val EMPTY: RelevanceModelService = object : RelevanceModelService {}
  }
}
