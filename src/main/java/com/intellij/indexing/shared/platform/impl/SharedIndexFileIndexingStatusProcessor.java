/*
 * Decides, per file and index, whether shared-index chunks can stand in for local indexing.
 * processUpToDateFile looks up the file's chunk through FileContentHashIndex. The first time it
 * meets a chunk it attaches that chunk and records every content-dependent index the attach did
 * not supply as invalid for it. When a chunk cannot serve a file, the file's hash mapping and
 * indexed states are dropped. The attached and invalidated sets are shared between calls and are
 * built as synchronized or concurrent sets.
 */
package com.intellij.indexing.shared.platform.impl;

import com.intellij.concurrency.ConcurrentCollectionFactory;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.SystemProperties;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileBasedIndexImpl;
import com.intellij.util.indexing.FileBasedIndexInfrastructureExtension;
import com.intellij.util.indexing.ID;
import com.intellij.util.indexing.IndexedFile;
import com.intellij.util.indexing.events.VfsEventsMerger;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.ints.IntSets;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

final class SharedIndexFileIndexingStatusProcessor implements FileBasedIndexInfrastructureExtension.FileIndexingStatusProcessor {
  /**
   * Defaults to true unless the system property turns it off; when off, tryIndexFileWithoutContent
   * returns false without touching the index.
   */
  private static final boolean SHARED_INDEX_USES_METADATA_HASHES = SystemProperties.getBooleanProperty("shared.index.uses.metadata.hashes", true);

  /**
   * Chunk ids already attached by this processor, checked so that later files of the same chunk
   * skip the attach call.
   */
  @NotNull
  private final IntSet myAttachedChunks = IntSets.synchronize(new IntOpenHashSet());

  /**
   * Pairs of chunk and index that the chunk's attach did not provide; membership relies on
   * IndexChunk equality.
   */
  private final @NotNull Set<IndexChunk> myInvalidatedChunkIndexes = ConcurrentCollectionFactory.createConcurrentSet();
  @NotNull
  private final FileBasedIndexImpl myFileBasedIndex;
  @NotNull
  private final Project myProject;

  SharedIndexFileIndexingStatusProcessor(@NotNull Project project) {
    myFileBasedIndex = (FileBasedIndexImpl)FileBasedIndex.getInstance();
    myProject = project;
  }

  public boolean hasIndexForFile(@NotNull VirtualFile file, int inputId, @NotNull FileBasedIndexExtension<?, ?> extension) {
    // Indexes that ignore file content are never reported as served by a shared chunk.
    if (!extension.dependsOnFileContent()) return false;

    // A chunk id of -1 means the file has no associated chunk.
    int chunkId = FileContentHashIndex.getFileContentHashIndex(extension.getName()).getAssociatedChunkId(inputId, file);
    return chunkId != -1 &&
           SharedIndexChunkConfiguration.getInstance().hasSharedIndex(extension.getName(), chunkId);
  }

  @Override
  public boolean shouldProcessUpToDateFiles() {
    return SharedIndexChunkConfiguration.getInstance().hasAnyChunk(false);
  }

  @Override
  public boolean processUpToDateFile(@NotNull IndexedFile file, int inputId, @NotNull ID<?, ?> indexId) {
    int chunkId = FileContentHashIndex.getFileContentHashIndex(indexId).getAssociatedChunkId(inputId, file.getFile());
    // Without a chunk there is nothing to validate, so the file counts as up to date.
    if (chunkId == -1) return true;

    boolean shouldAttach = !myAttachedChunks.contains(chunkId);
    if (shouldAttach) {
      Collection<ID<?, ?>> attachedChunkIndexIds = SharedIndexChunkConfiguration.getInstance().attachExistingChunk(chunkId, myProject);

      Collection<ID<?, ?>> allContentDependentIndexes = ((FileBasedIndexImpl)FileBasedIndex.getInstance()).getContentDependentIndexes();
      // For example, if the attach returns {A} out of content-dependent indexes {A, B, C}, the
      // pairs (chunk, B) and (chunk, C) are recorded as invalid.
      for (ID<?, ?> id : allContentDependentIndexes) {
        if (!attachedChunkIndexIds.contains(id)) {
          myInvalidatedChunkIndexes.add(new IndexChunk(chunkId, id));
        }
      }

      // Recorded only after the invalid pairs are stored.
      myAttachedChunks.add(chunkId);
    }
    IndexChunk chunk = new IndexChunk(chunkId, indexId);
    boolean isInvalidatedChunk = myInvalidatedChunkIndexes.contains(chunk);
    if (isInvalidatedChunk || !SharedIndexChunkConfiguration.getInstance().isSharedIndexAcceptable(indexId, chunkId, file)) {
      // the chunk cannot serve this file: wipe its hash mapping and the indexed states
      VfsEventsMerger.tryLog("hash_index_wiped_invalid_chunk", file, () -> "id=" + indexId);
      // Runs non-cancelable so that removing the hash mapping, done by passing null input, is
      // applied through update without being interrupted.
      ProgressManager.getInstance().executeNonCancelableSection(() -> {
        FileContentHashIndex.getFileContentHashIndex(indexId).mapInputAndPrepareUpdate(inputId, null).update();
      });
      myFileBasedIndex.dropNontrivialIndexedStates(inputId, indexId);
      // Returning false tells the caller the file is not up to date for this index.
      return false;
    }
    return true;
  }

  @Override
  public boolean tryIndexFileWithoutContent(@NotNull IndexedFile file, int inputId, @NotNull ID<?, ?> indexId) {
    return ProgressManager.getInstance().computeInNonCancelableSection(
      () -> SHARED_INDEX_USES_METADATA_HASHES && ((CompositeInvertedIndex<?, ?, ?>)myFileBasedIndex.getIndex(indexId)).tryIndexWithoutContent(
        inputId,
        file)
    );
  }

  /**
   * Value key pairing a chunk id with an index id for set lookups.
   */
  private static class IndexChunk {
    private final int myChunkId;
    private final ID<?, ?> myIndexId;

    private IndexChunk(int id, ID<?, ?> indexId) {
      myChunkId = id;
      myIndexId = indexId;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      IndexChunk chunk = (IndexChunk)o;
      if (myChunkId != chunk.myChunkId) return false;
      if (!Objects.equals(myIndexId, chunk.myIndexId)) return false;
      return true;
    }

    @Override
    public int hashCode() {
      int result = myChunkId;
      // Uses the usual 31-multiplier combination, consistent with equals; a null index id
      // contributes 0.
      result = 31 * result + (myIndexId != null ? myIndexId.hashCode() : 0);
      return result;
    }
  }
}
