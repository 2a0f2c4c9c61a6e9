package com.intellij.ml.inline.completion.impl.lock

import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Editor
import org.jetbrains.annotations.ApiStatus

/** Runs [action] in a read action while the pipeline works on [editor]. */
@ApiStatus.Internal
suspend fun <T> completionPipelineReadAction(editor: Editor, action: () -> T): T = readAction(action)

/**
 * Extension form of the function above. The JvmName is needed because both compile to static
 * methods taking an editor and an action, which would clash.
 */
@ApiStatus.Internal
@JvmName("editorCompletionPipelineReadAction")
suspend fun <T> Editor.completionPipelineReadAction(action: () -> T): T = completionPipelineReadAction(this, action)
