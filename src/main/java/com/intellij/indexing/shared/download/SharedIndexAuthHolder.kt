package com.intellij.indexing.shared.download

import com.intellij.indexing.shared.download.permanentToken.PermanentTokenWrapper
import com.intellij.openapi.components.Service
import com.intellij.openapi.progress.ProgressIndicator

/**
 * Gives the HTTP headers that authenticate a download against the index server it comes from.
 */
@Service
class SharedIndexAuthHolder {
  @Suppress("UNUSED_PARAMETER")
  fun resolveHeaders(url: String, request: SharedIndexLookupRequest, indicator: ProgressIndicator): Map<String, String> {
    // Without a stored token for the server's origin, the request is sent with no Authorization
    // header.
    val token = PermanentTokenWrapper(url).getToken() ?: return emptyMap()
    downloadLogger.debug("Using the stored token for $request")
    return mapOf("Authorization" to "Bearer $token")
  }
}
