package com.intellij.ml.llm.tokenizer

import ai.grazie.model.llm.profile.LLMProfileID
import com.intellij.ml.llm.privacy.PSString
import com.intellij.ml.llm.privacy.trustedStringBuilders.privacyConst
import com.intellij.ml.llm.tokenizer.fus.PromptSource
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/** Counts the tokens of a text as a model sees them. */
interface Tokenizer {
  fun count(text: String): Int
}

/** A tokenizer that can also cut a text to a number of tokens. */
interface TrimTokenizer : Tokenizer {
  val privacySafe: PrivacySafeTrimmer

  interface PrivacySafeTrimmer {
    /** [text] cut after its first [limit] tokens. */
    fun trim(text: PSString, limit: Int, source: PromptSource): PSString
  }
}

/** Words, numbers and single other characters are one token each; white space is none. */
internal object WordTokenizer : TrimTokenizer {
  /**
   * A run of word characters, or any one character that is neither a word character nor white
   * space.
   */
  private val TOKEN = Regex("\\w+|[^\\w\\s]")

  /**
   * E.g. "a.b(1)" counts 6: a . b ( 1 ).
   */
  override fun count(text: String): Int = TOKEN.findAll(text).count()

  override val privacySafe: TrimTokenizer.PrivacySafeTrimmer = object : TrimTokenizer.PrivacySafeTrimmer {
    override fun trim(text: PSString, limit: Int, source: PromptSource): PSString {
      // Cuts at the start of token limit+1, so white space after the last kept token stays: "a b
      // c" with limit 2 gives "a b ". A negative limit acts as 0; at most [limit] tokens gives
      // [text] unchanged.
      val end = TOKEN.findAll(text.unwrap()).drop(limit.coerceAtLeast(0)).firstOrNull()?.range?.first ?: return text
      return text.unwrap().substring(0, end).privacyConst
    }
  }
}

/** Gives the tokenizer of a model. */
@Service(Service.Level.APP)
class TokenizerAccessPointService {
  /**
   * Every model gets the word tokenizer, whatever [profileId] is.
   */
  fun getTokenizer(profileId: LLMProfileID): Tokenizer = WordTokenizer

  companion object {
    fun getInstance(): TokenizerAccessPointService = service()
  }
}

/** The token budgets of prompts. */
object TokenQuota {
  const val commitMessageCompletionTokenLimit: Int = 4_000
}
