package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Service(Service.Level.APP)
internal class BackgroundScopeHolder(val coroutineScope: CoroutineScope)

/**
 * Runs [block] off the UI thread in the application's scope, so it is cancelled when the application closes.
 */
fun launchBackground(block: suspend CoroutineScope.() -> Unit): Job =
  ApplicationManager.getApplication().service<BackgroundScopeHolder>().coroutineScope.launch(Dispatchers.Default, block = block)
