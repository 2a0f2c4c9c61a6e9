// Stand-in for the host platform's changes: a file's content before and after.
package com.intellij.openapi.vcs.changes

import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.FileStatus

interface ContentRevision {
  val file: FilePath
  /** The text of this revision; null when there is none. */
  val content: String?
}

/** The file as it is on disk now. */
class CurrentContentRevision(override val file: FilePath) : ContentRevision {
  /**
   * Always UTF-8 here; the platform uses the file's charset.
   */
  override val content: String? get() = file.virtualFile?.let { String(it.contentsToByteArray(), Charsets.UTF_8) }
}

class Change(val beforeRevision: ContentRevision?, val afterRevision: ContentRevision?, val fileStatus: FileStatus = FileStatus.MODIFIED)
