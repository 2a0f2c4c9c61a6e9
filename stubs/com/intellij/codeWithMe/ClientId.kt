// Stand-in for the host platform's remote-development client id; there is only the local client, which has no id here.
package com.intellij.codeWithMe

class ClientId private constructor(val value: String) {
  companion object {
    val currentOrNull: ClientId? get() = null
  }
}
