// Stand-in for the host platform's password safe, kept in memory.
package com.intellij.ide.passwordSafe

import com.intellij.credentialStore.CredentialAttributes
import java.util.concurrent.ConcurrentHashMap

class PasswordSafe private constructor() {
  /**
   * Memory only here; the platform's safe keeps passwords across restarts.
   */
  private val passwords = ConcurrentHashMap<CredentialAttributes, String>()

  fun getPassword(attributes: CredentialAttributes): String? = passwords[attributes]

  fun setPassword(attributes: CredentialAttributes, password: String?) {
    if (password == null) passwords.remove(attributes) else passwords[attributes] = password
  }

  companion object {
    @JvmStatic
    val instance: PasswordSafe = PasswordSafe()
  }
}
