// Stand-in for the host platform's permanent installation id, kept in memory for the session.
package com.intellij.openapi.application

import java.util.UUID
import org.jetbrains.annotations.TestOnly

object PermanentInstallationID {
  @Volatile
  private var id: String = UUID.randomUUID().toString()

  @JvmStatic
  fun get(): String = id

  @TestOnly
  fun setForTests(value: String) {
    id = value
  }
}
