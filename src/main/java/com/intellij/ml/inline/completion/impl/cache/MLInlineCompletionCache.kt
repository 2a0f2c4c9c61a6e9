/*
 * Caches completion proposals by editor position. LightweightCacheKey records the document's
 * identity, up to 1000 characters before the offset and the rest of the line after it.
 * MLInlineCompletionCache keeps two separate LRU maps, one for single analyzed proposals and one
 * for lists of raw proposals. Every read and write is synchronized on the cache instance.
 */
package com.intellij.ml.inline.completion.impl.cache

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.openapi.editor.Editor
import org.jetbrains.annotations.ApiStatus

/** The position a proposal was computed for: the document and the text around the offset. */
@ApiStatus.Internal
data class LightweightCacheKey(val documentId: Int, val prefix: String, val lineSuffix: String) {
  companion object {
    private const val PREFIX_LENGTH = 1000

    /**
     * At offset 1500 the prefix is text 500..1500, and at offset 300 it starts at 0. The document
     * is told apart by its identity hash, not by its text.
     */
    fun of(editor: Editor, offset: Int): LightweightCacheKey {
      val document = editor.document
      val text = document.text
      val lineEnd = document.getLineEndOffset(document.getLineNumber(offset))
      return LightweightCacheKey(System.identityHashCode(document), text.substring(maxOf(0, offset - PREFIX_LENGTH), offset),
                                 text.substring(offset, lineEnd))
    }
  }
}

/** Proposals by position, the most recent [maxSize] positions of each kind. */
@ApiStatus.Internal
open class MLInlineCompletionCache(private val maxSize: Int = 32) {
  private val analyzed = lru<AnalyzedMLCompletionProposal>()
  private val raw = lru<List<RawMLCompletionProposal>>()

  /**
   * Access order true makes reads count as use. Once a put pushes the size past maxSize,
   * removeEldestEntry drops the least recently used key; with the default 32, adding a 33rd key
   * drops one.
   */
  private fun <V> lru(): MutableMap<LightweightCacheKey, V> = object : LinkedHashMap<LightweightCacheKey, V>(16, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<LightweightCacheKey, V>?): Boolean = size > maxSize
  }

  @Synchronized
  fun getAnalyzed(key: LightweightCacheKey): AnalyzedMLCompletionProposal? = analyzed[key]

  @Synchronized
  fun cacheAnalyzed(key: LightweightCacheKey, proposal: AnalyzedMLCompletionProposal) {
    analyzed[key] = proposal
  }

  /**
   * A missing key gives an empty list, not null.
   */
  @Synchronized
  fun getCachedRaw(key: LightweightCacheKey): List<RawMLCompletionProposal> = raw[key].orEmpty()

  @Synchronized
  fun cacheRaw(key: LightweightCacheKey, proposals: List<RawMLCompletionProposal>) {
    raw[key] = proposals
  }
}
