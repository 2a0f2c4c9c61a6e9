package com.intellij.ml.inline.completion.impl.control.trigger

/** How the local trigger model treats requests. */
enum class TriggerModelState { UseDefault, Silent }
