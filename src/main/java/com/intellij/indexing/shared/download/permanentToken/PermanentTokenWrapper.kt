package com.intellij.indexing.shared.download.permanentToken

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.ide.passwordSafe.PasswordSafe
import com.intellij.openapi.Disposable
import java.net.URI

/**
 * The permanent token of one index server, kept in the password safe under the server's origin.
 */
class PermanentTokenWrapper(url: String) {
  /**
   * Keyed by origin, so all URLs with the same scheme, host and port share one token.
   */
  private val attributes = CredentialAttributes("Shared Indexes permanent token " + serverOrigin(url))

  fun getToken(): String? = PasswordSafe.instance.getPassword(attributes)

  fun setToken(token: String) {
    PasswordSafe.instance.setPassword(attributes, token)
  }

  fun resetToken() {
    // Storing null removes the entry from the password safe.
    PasswordSafe.instance.setPassword(attributes, null)
  }
}

/**
 * A request for a permanent token for [url], alive as long as [lifetime]; [onTokenUpdated] runs once a working token is stored.
 */
class PermanentTokenEnsureParams(
  val url: String,
  val lifetime: Disposable,
  private val onTokenUpdated: () -> Unit,
) {
  val presentableUrl: String
    get() = serverOrigin(url)

  fun notifyTokenUpdated() {
    onTokenUpdated()
  }
}

internal fun serverOrigin(url: String): String {
  val uri = URI(url)
  if (uri.host == null) return url
  return uri.scheme + "://" + uri.host + (if (uri.port >= 0) ":" + uri.port else "")
}
