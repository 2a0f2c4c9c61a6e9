// Stand-in for the host platform's file as seen by indexing, and the pending write of an index update.
package com.intellij.util.indexing

import com.intellij.openapi.vfs.VirtualFile

interface IndexedFile {
  val file: VirtualFile
}

fun interface StorageUpdate {
  fun update(): Boolean
}
