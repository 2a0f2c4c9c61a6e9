/*
 * Holds the chunk-size limits the retriever uses and helpers that copy raw data with every column
 * cut to its first rows or without them.
 */
package com.intellij.scientific.tables

internal const val DEFAULT_LOAD_CHUNK_SIZE = 25
internal const val MAX_ELEMENTS_COUNT_PER_ONE_CHUNK = 100_000
const val MULTI_INDEX_SEPARATOR = "\n"

internal fun DSTableRawData.takeRows(n: Int): DSTableRawData {
  return DSTableRawData(id, cols?.map { it.take(n) })
}

internal fun DSTableRawData.dropRows(n: Int): DSTableRawData {
  return DSTableRawData(id, cols?.map { it.drop(n) })
}
