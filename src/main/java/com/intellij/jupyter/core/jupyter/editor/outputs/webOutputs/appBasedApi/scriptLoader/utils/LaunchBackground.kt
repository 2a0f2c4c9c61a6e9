package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils

import com.intellij.openapi.application.ApplicationManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Runs [block] off the UI thread in the application's scope, so it is cancelled when the application closes.
 */
fun launchBackground(block: suspend CoroutineScope.() -> Unit): Job =
  ApplicationManager.getApplication().coroutineScope.launch(Dispatchers.Default, block = block)
