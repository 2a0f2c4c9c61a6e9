// Stand-in for the host platform's file-based index service: index extensions, wrapped by the infrastructure extensions.
package com.intellij.util.indexing

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.util.indexing.impl.UpdatableIndex
import java.util.concurrent.ConcurrentHashMap

abstract class FileBasedIndexExtension<K, V> {
  abstract val name: ID<K, V>

  abstract fun dependsOnFileContent(): Boolean

  companion object {
    @JvmField
    val EXTENSION_POINT_NAME: ExtensionPointName<FileBasedIndexExtension<*, *>> = ExtensionPointName("com.intellij.fileBasedIndex")
  }
}

interface FileBasedIndexInfrastructureExtension {
  fun createFileIndexingStatusProcessor(project: Project): FileIndexingStatusProcessor?

  fun <K, V, I> combineIndex(indexExtension: FileBasedIndexExtension<K, V>, baseIndex: UpdatableIndex<K, V, I>): UpdatableIndex<K, V, I>?

  interface FileIndexingStatusProcessor {
    fun shouldProcessUpToDateFiles(): Boolean

    fun processUpToDateFile(file: IndexedFile, inputId: Int, indexId: ID<*, *>): Boolean

    fun tryIndexFileWithoutContent(file: IndexedFile, inputId: Int, indexId: ID<*, *>): Boolean
  }

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<FileBasedIndexInfrastructureExtension> =
      ExtensionPointName("com.intellij.fileBasedIndexInfrastructureExtension")
  }
}

abstract class FileBasedIndex {
  companion object {
    @JvmStatic
    fun getInstance(): FileBasedIndex = ApplicationManager.getApplication().getService(FileBasedIndexImpl::class.java)!!
  }
}

@Service
class FileBasedIndexImpl : FileBasedIndex() {
  private val indexes = ConcurrentHashMap<ID<*, *>, UpdatableIndex<*, *, *>>()

  private fun extensions() = FileBasedIndexExtension.EXTENSION_POINT_NAME.extensionList

  fun getContentDependentIndexes(): Collection<ID<*, *>> = extensions().filter { it.dependsOnFileContent() }.map { it.name }

  fun getIndex(indexId: ID<*, *>): UpdatableIndex<*, *, *> = indexes.computeIfAbsent(indexId) { id ->
    val extension = extensions().first { it.name == id }
    createIndex(extension)
  }

  private fun <K, V> createIndex(extension: FileBasedIndexExtension<K, V>): UpdatableIndex<K, V, Any?> {
    // Here the base index is an empty object with no storage, unlike the platform, which builds a
    // working updatable index for the extension before any infrastructure extension may wrap it.
    val base = object : UpdatableIndex<K, V, Any?> {}
    return FileBasedIndexInfrastructureExtension.EP_NAME.extensionList.firstNotNullOfOrNull { it.combineIndex(extension, base) } ?: base
  }

  /** The stand-in keeps no per-file indexed states, so there is nothing to drop. */
  @Suppress("UNUSED_PARAMETER")
  fun dropNontrivialIndexedStates(inputId: Int, indexId: ID<*, *>) {
  }
}
