/*
 * Declares the statistics event fields that describe a completion proposal's tokens, all tied to
 * the postprocessing-before-filter-model phase, plus a helper that classifies the proposal's final
 * character. Scalar fields are declared one by one, while per-token fields are built by
 * tokenFeatures into two series, counted from the start and from the end. Aggregate statistics and
 * the positions of their extremes are held in maps keyed by a (stat, aggregation) pair, so callers
 * look them up by those two strings.
 */
package com.intellij.ml.inline.completion.impl.logs

import com.intellij.codeInsight.inline.completion.logs.InlineCompletionLogsContainer
import com.intellij.codeInsight.inline.completion.logs.PhasedLogs
import com.intellij.internal.statistic.eventLog.events.EventField
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventFields.Boolean
import com.intellij.internal.statistic.eventLog.events.EventFields.Double
import com.intellij.internal.statistic.eventLog.events.EventFields.Int
import com.intellij.internal.statistic.eventLog.events.FloatListEventField
import com.intellij.ml.inline.completion.impl.logs.mlApi.TokensInfo

object ProposalTokenFeatures : PhasedLogs(InlineCompletionLogsContainer.Phase.POSTPROCESSING_BEFORE_FILTER_MODEL) {
  /**
   * Every range below is 0..MAX_TOKENS inclusive, so each per-token series has 11 fields, indexed
   * 0 through 10.
   */
  const val MAX_TOKENS = 10

  enum class LastChar {
    LETTER,  // hello
    DIGIT,   // 123
    DOT,     // abc.
    SPACE,   // "abc "
    OPENED_BRACKET,   // (
    CLOSED_BRACKET,   // )
    TERMINATION,       // '\n', '⇥', '⇤'
  }

  /**
   * Returns null when tokensInfo or its tokens are null, when the list is empty, or when the last
   * token is an empty string; earlier tokens are never consulted. Checks run in order, so isLetter
   * and isDigit accept non-ASCII letters and digits before the literal sets are tried. A character
   * matching no branch, such as ',', also yields null. Example: tokens ["foo", "(x)"] give ')' and
   * CLOSED_BRACKET.
   */
  fun getLastCharClass(tokensInfo: TokensInfo?): LastChar? {
    val lastChar = tokensInfo?.tokens?.lastOrNull()?.lastOrNull() ?: return null

    return when {
      lastChar.isLetter() -> LastChar.LETTER
      lastChar.isDigit() -> LastChar.DIGIT
      lastChar == '.' -> LastChar.DOT
      lastChar == ' ' -> LastChar.SPACE
      // The bracket and termination sets are declared further down but are object properties, so
      // they are initialized before any external call reaches this method.
      lastChar in openedBrackets -> LastChar.OPENED_BRACKET
      lastChar in closedBrackets -> LastChar.CLOSED_BRACKET
      lastChar in terminationChars -> LastChar.TERMINATION
      else -> null
    }
  }

  val PREFIX: EventField<Int> = Int("prefix_length", "Prefix length of proposal").register()

  /**
   * Number of lines in the proposal
   */
  @Deprecated("it's a duplicate of proposal_lines, will be removed soon")
  val LINES_COUNT: EventField<Int> = Int("lines_count", "Number of lines in the proposal").register()
  val TOKENS: EventField<Int> = Int("tokens_count", "Num of tokens (from vocab) in proposal").register()
  val CODE_TOKENS: EventField<Int> = Int("code_tokens_count", "Num of tokens in proposal. Num of tokens is defined by splitting by [^a-zA-Z_]+").register()
  val LAST_CHAR: EventField<LastChar> = EventFields.Enum<LastChar>("last_char", "Last char of proposal").register()

  /**
   * Produces token_0_prefix_matched_ratio through token_10_prefix_matched_ratio, indexed from the
   * start of the proposal only.
   */
  val TOKEN_PREFIX_MATCHED_RATIO: List<EventField<Double>> = (0..MAX_TOKENS).map {
    Double("token_${it}_prefix_matched_ratio", "Fraction of characters in $it token covered by prefix").register()
  }

  /**
   * Each token feature map has the keys "token" and "token_from_end"; for example
   * TOKEN_LENGTH["token_from_end"][2] is the field named token_2_from_end_length.
   */
  val TOKEN_LENGTH = tokenFeatures { Int("${it}_length", "Length of $it").register() }
  val TOKEN_PROBABILITY = tokenFeatures { Double("${it}_probability", "Log probability of $it").register() }
  val TOKEN_NORMALIZED_PROBABILITY = tokenFeatures { Double("${it}_normalized_probability", "Normalized log probability of the $it. " +
                                                                                             "Normalization here is setting to -inf logprobs of other tokens in vocab that don't match prefix " +
                                                                                             "(if prefix is present) and taking logsoftmax after that").register() }
  val TOKEN_SCORE = tokenFeatures { Double("${it}_score", "Sum of logprobs of the $it and all tokens generated before").register() }
  val TOKEN_NORMALIZED_SCORE = tokenFeatures { Double("${it}_normalized_score", "Sum of normalized logprobs of the $it and all tokens generated before").register() }
  val TOKEN_ENTROPY = tokenFeatures { Double("${it}_entropy", "Entropy of the probability distribution for the $it. " +
                                                                             "Normalized probabilities are used here").register() }

  val TOKEN_HAS_SPACE = tokenFeatures { Boolean("${it}_has_space", "True if $it contains space").register() }
  val TOKEN_HAS_DOT = tokenFeatures { Boolean("${it}_has_dot", "True if $it contains dot").register() }
  val TOKEN_HAS_LETTER = tokenFeatures { Boolean("${it}_has_letter", "True if $it contains letter").register() }
  val TOKEN_HAS_DIGIT = tokenFeatures { Boolean("${it}_has_digit", "True if $it contains digit))").register() }

  /**
   * Three stats times four aggregations give 12 fields. The key ("entropy", "max") maps to
   * max_entropy, described as "Maximal token probability distribution's entropy" once capitalize
   * uppercases the first letter.
   */
  val STATS = buildMap<Pair<String, String>, EventField<Double>> {
    for (stat in listOf("entropy", "probability", "normalized_probability"))
      for (aggs in listOf("max", "min", "avg", "stddev"))
        put(stat to aggs,
            Double("${aggs}_$stat", "${getStatsDescription(aggs)} ${getStatsDescription(stat)}".capitalize()
            ).register())
  }

  /**
   * Only max and min get positions, so there are 6 fields, such as min_probability_position keyed
   * by ("probability", "min").
   */
  val POSITIONS = buildMap<Pair<String, String>, EventField<Int>> {
    for (stat in listOf("entropy", "probability", "normalized_probability"))
      for (aggs in listOf("max", "min"))
        put(stat to aggs,
            Int("${aggs}_${stat}_position",
                "Order of the generated token that has ${getStatsDescription(aggs)} ${getStatsDescription(stat)}").register()
        )
  }

  val RAW_SCORE: EventField<Double> = Double("raw_score", "Sum of logprobs of all tokens generated").register()
  val RAW_PREFIX_NORMALIZED_SCORE: EventField<Double> = Double("raw_prefix_normalized_score", "Sum of normalized logprobs of all tokens generated").register()

  val NORMALIZED_TOP20_TOKEN_LOG_PROBS: EventField<List<Float>> = FloatListEventField("normalized_top20_token_log_probs", "List of generated top-20 token probabilities normalized on prefix healing.").register()

  private val terminationChars = setOf('\n', '\u21E5', '\u21E4')
  private val openedBrackets = setOf('[', '(', '{')
  private val closedBrackets = setOf(']', ')', '}')

  /**
   * Supplies the words used in the STATS and POSITIONS descriptions; a key outside the listed ones
   * yields "unknown" rather than failing.
   */
  fun getStatsDescription(key: String): String = when (key) {
    "min" -> "minimal"
    "max" -> "maximal"
    "avg" -> "average"
    "stddev" -> "standard deviation (actually the deviance) of"
    "probability" -> "token log probability"
    "normalized_probability" -> "token normalized log probability"
    "entropy" -> "token probability distribution's entropy"
    else -> "unknown"
  }

  /**
   * Calls the factory 22 times, all start-indexed names first and then the from-end names. The
   * factory's field is stored as returned, so any registration must happen inside it, as every
   * caller here does.
   */
  fun <T> tokenFeatures(createFeatureDeclaration: (String) -> EventField<T>): Map<String, List<EventField<T>>> = buildMap {
    put("token", (0..MAX_TOKENS).map { createFeatureDeclaration("token_$it") })
    put("token_from_end", (0..MAX_TOKENS).map { createFeatureDeclaration("token_${it}_from_end") })
  }

  /**
   * Each regex matches a single ASCII digit or letter.
   */
  val numericRegex = "[0-9]".toRegex()
  val alphaRegex = "[a-zA-Z]".toRegex()
}
