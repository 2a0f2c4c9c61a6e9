// Stand-in for the host platform's help: no help browser here, the topic asked for is only kept.
package com.intellij.openapi.help

class HelpManager private constructor() {
  var lastTopic: String? = null
    private set

  fun invokeHelp(id: String?) {
    lastTopic = id
  }

  companion object {
    private val INSTANCE = HelpManager()

    @JvmStatic
    fun getInstance(): HelpManager = INSTANCE
  }
}
