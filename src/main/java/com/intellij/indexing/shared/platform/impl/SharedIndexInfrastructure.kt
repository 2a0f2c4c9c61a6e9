package com.intellij.indexing.shared.platform.impl

import com.intellij.openapi.project.Project
import com.intellij.util.indexing.FileBasedIndexExtension
import com.intellij.util.indexing.FileBasedIndexInfrastructureExtension
import com.intellij.util.indexing.impl.UpdatableIndex

/**
 * Plugs shared indexes into file-based indexing: content-dependent indexes also answer from shared chunks,
 * and up-to-date files are checked against the chunks they are mapped to.
 */
class SharedIndexInfrastructure : FileBasedIndexInfrastructureExtension {
  /**
   * Each project gets its own processor, bound to that project.
   */
  override fun createFileIndexingStatusProcessor(project: Project): FileBasedIndexInfrastructureExtension.FileIndexingStatusProcessor =
    SharedIndexFileIndexingStatusProcessor(project)

  /**
   * Only content-dependent indexes get the shared layer; null leaves the others with only their
   * base index.
   */
  override fun <K, V, I> combineIndex(indexExtension: FileBasedIndexExtension<K, V>,
                                      baseIndex: UpdatableIndex<K, V, I>): UpdatableIndex<K, V, I>? =
    if (indexExtension.dependsOnFileContent()) CompositeInvertedIndex(indexExtension.name, baseIndex) else null

  companion object {
    const val SHARED_INDEX_INFRASTRUCTURE_VERSION: Int = 100
  }
}
