package com.intellij.indexing.shared.download.permanentToken

import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.util.io.HttpRequests
import java.io.IOException

private val LOG = Logger.getInstance("#com.intellij.indexing.shared.download.permanentToken")

/**
 * Checks in the background that the index server accepts [token]; [callback] gets the answer on the UI thread.
 */
internal fun testConnectionUnderProgress(request: PermanentTokenEnsureParams, token: String, callback: (Boolean) -> Unit) {
  ProgressManager.getInstance().run(object : Task.Backgroundable(null, SharedIndexesBundle.message("progress.title.permanent.test")) {
    private var success = false

    override fun run(indicator: ProgressIndicator) {
      success = try {
        HttpRequests.request(request.url)
          .tuner { connection -> connection.setRequestProperty("Authorization", "Bearer $token") }
          .throwStatusCodeException(true)
          .connect { true }
      }
      catch (e: IOException) {
        LOG.info("Token check failed for ${request.presentableUrl}: ${e.message}")
        false
      }
    }

    override fun onFinished() {
      callback(success)
    }
  })
}
