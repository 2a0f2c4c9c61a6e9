// Stand-in for the host platform's virtual file manager: files of the local disk.
package com.intellij.openapi.vfs

import java.nio.file.Path

class VirtualFileManager private constructor() {
  fun findFileByNioPath(path: Path): VirtualFile? = LocalFileSystem.getInstance().findFileByNioFile(path)

  companion object {
    private val INSTANCE = VirtualFileManager()

    @JvmStatic
    fun getInstance(): VirtualFileManager = INSTANCE
  }
}
