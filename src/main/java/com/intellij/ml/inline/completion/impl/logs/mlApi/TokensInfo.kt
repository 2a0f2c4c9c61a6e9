package com.intellij.ml.inline.completion.impl.logs.mlApi

/** The tokens of a generated proposal with their log probabilities, running sums and entropies. */
class TokensInfo(
  val proposal: String,
  val tokens: List<String>,
  val probabilities: DoubleArray,
  val normalizedProbabilities: DoubleArray,
  val scores: DoubleArray,
  val normalizedScores: DoubleArray,
  val entropies: DoubleArray,
)
