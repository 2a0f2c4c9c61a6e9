/*
 * Sets up cloud completion for the terminal prompt language, enabled by default. It collects no
 * editor context, always allows multiline proposals, skips string-literal handling and collects
 * files in plain form. The kit counts as experimental everywhere except in nightly builds and unit
 * tests.
 */
package com.intellij.ml.llm.terminal.completion

import com.intellij.ml.inline.completion.NightlySupport
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector
import com.intellij.ml.llm.completion.cloud.context.mainEditor.FileCollector
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionKitSettings
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKitBase
import org.jetbrains.plugins.terminal.block.prompt.lang.TerminalPromptLanguage

internal class TerminalCloudCompletionKit : CloudCompletionLanguageKitBase() {
    /**
     * This is a getter, so each read builds a new settings object.
     */
    override val defaultLanguageSettings: CloudCompletionKitSettings get() = CloudCompletionKitSettings(
        language = TerminalPromptLanguage,
        isEnabledByDefault = true,
    )
    override val contextCollector: ContextCollector get() = ContextCollector.EMPTY
    override val multilineSupporter: MLCompletionMultilineSupporter get() = MLCompletionMultilineSupporter.ALWAYS
    override val stringLiteralSupporter: MLCompletionStringLiteralSupporter get() = MLCompletionStringLiteralSupporter.EMPTY
    override val fileCollector: FileCollector get() = FileCollector.PLAIN
    override val isExperimental: Boolean get() = !NightlySupport.isNightlyOrUnitTest()
}
