// Stand-in for the host platform's relay of disk queries; the query runs on the calling thread.
package com.intellij.openapi.vfs

import com.intellij.openapi.progress.ProgressManager

class DiskQueryRelay<Param, Result>(private val function: (Param) -> Result?) {
  fun accessDiskWithCheckCanceled(param: Param): Result? {
    ProgressManager.checkCanceled()
    return function(param)
  }
}
