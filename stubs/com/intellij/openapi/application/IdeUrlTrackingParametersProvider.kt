// Stand-in for the host platform's provider of tracking parameters for web links: adds none.
package com.intellij.openapi.application

class IdeUrlTrackingParametersProvider {
  companion object {
    private val instance = IdeUrlTrackingParametersProvider()

    @JvmStatic
    fun getInstance(): IdeUrlTrackingParametersProvider = instance
  }

  fun augmentUrl(url: String): String = url
}
