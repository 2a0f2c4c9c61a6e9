package com.intellij.ml.llm.completion.cloud.context.mainEditor

import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.CloudRequestSnapshot
import com.intellij.ml.llm.completion.cloud.privacy.PString
import com.intellij.ml.llm.tokenizer.Tokenizer
import com.intellij.openapi.application.readAction

/** Counts tokens as words, numbers and single other characters. */
class SimpleCloudCompletionTokenizer : Tokenizer {
  /**
   * "foo(bar, 1)" counts as 6 tokens: foo, (, bar, the comma, 1 and ).
   */
  private val token = Regex("\\w+|[^\\w\\s]")

  override fun count(text: String): Int = token.findAll(text).count()
}

/** The parts of a context, cut to fit a model. */
class ComposedContext(val prefix: String, val suffix: String, val filepath: String, val items: List<CloudContextItem>)

/**
 * Composes the context of a request within [tokensLimit] tokens: the suffix keeps at most
 * [linesLimit] lines, the prefix keeps its last lines that fit, and context items fill what is left.
 */
class TokenizerAwareContextComposer(private val tokenizer: Tokenizer, private val tokensLimit: Int, private val linesLimit: Int) {
  suspend fun compose(request: CloudCompletionRequest): Pair<ComposedContext, CloudRequestSnapshot> {
    val kit = request.languageKit
    val (prefix, fullSuffix) = readAction { kit.fileCollector.collect(request) }
    var left = tokensLimit
    // The suffix is cut by lines only, and its tokens are charged even past the limit. When that
    // makes the budget negative, no prefix line and no item fits.
    val suffix = fullSuffix.lineSequence().take(linesLimit).joinToString("\n").also { left -= tokenizer.count(it) }
    // Walks up from the caret and stops at the first line that does not fit, so the kept prefix is
    // unbroken. Empty lines cost nothing.
    val prefixLines = prefix.split('\n').asReversed().takeWhile { line -> tokenizer.count(line).let { left - it >= 0 && run { left -= it; true } } }
    // Items keep the collector's order and stop at the first one that does not fit. Later, smaller
    // items are not tried.
    val items = kit.contextCollector.collect(request).takeWhile { item -> tokenizer.count(item.content).let { left - it >= 0 && run { left -= it; true } } }
    // Turns the kept lines back into file order.
    return ComposedContext(prefixLines.asReversed().joinToString("\n"), suffix, request.file.virtualFile.path, items) to request.snapshot()
  }
}

/**
 * Reuses the snapshot taken by compose.
 */
fun ComposedContext.toCloudContext(snapshot: CloudRequestSnapshot): CloudCompletionContext =
  CloudCompletionContext(snapshot, PString(prefix), PString(suffix), PString(filepath), items)
