// Stand-in for the host platform's credential key.
package com.intellij.credentialStore

/**
 * Only the service name is kept; the platform class also takes an optional user name.
 */
data class CredentialAttributes(val serviceName: String)
