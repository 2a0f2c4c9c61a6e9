/*
 * Verifies a permanent token by sending one authorized request to the index server off the UI
 * thread, then reports the outcome back on the UI thread.
 */
package com.intellij.indexing.shared.download.permanentToken

import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicatorBase
import com.intellij.openapi.progress.ProgressManager
import com.intellij.util.io.HttpRequests
import java.io.IOException

private val LOG = Logger.getInstance("#com.intellij.indexing.shared.download.permanentToken")

/**
 * Checks on a pooled thread, under a progress indicator, that the index server accepts [token];
 * [callback] gets the answer on the UI thread.
 */
internal fun testConnectionUnderProgress(request: PermanentTokenEnsureParams, token: String, callback: (Boolean) -> Unit) {
  ApplicationManager.getApplication().executeOnPooledThread {
    val indicator = ProgressIndicatorBase().apply { text = SharedIndexesBundle.message("progress.title.permanent.test") }
    var success = false
    // runProcess runs the check with this indicator as the current one for the pooled thread.
    ProgressManager.getInstance().runProcess({
      // A non-success status throws, because throwStatusCodeException is set, so only a successful
      // response yields true; the body is never read.
      success = try {
        HttpRequests.request(request.url)
          .tuner { connection -> connection.setRequestProperty("Authorization", "Bearer $token") }
          .throwStatusCodeException(true)
          .connect { true }
      }
      catch (e: IOException) {
        // The log names only the server's origin, not the full URL, and the check then reports
        // false.
        LOG.info("Token check failed for ${request.presentableUrl}: ${e.message}")
        false
      }
    }, indicator)
    // The callback runs on the UI thread after the check has finished, whatever the result.
    invokeLater { callback(success) }
  }
}
