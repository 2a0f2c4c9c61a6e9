// Stand-in for the host platform's application holder; the launcher sets the application.
package com.intellij.openapi.application

object ApplicationManager {
  @Volatile
  private var application: Application? = null

  @JvmStatic
  fun getApplication(): Application = application ?: error("The application is not started")

  @JvmStatic
  fun setApplication(app: Application?) {
    application = app
  }
}
