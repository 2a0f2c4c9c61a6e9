/*
 * Supplies the ERB language kit for cloud completion, reusing the Ruby enclosure, multiline and
 * string-literal supporters alongside an ERB pipeline configurator. Its default settings take a
 * context collection strategy from the registry, or fall back to the Rag collector, and store that
 * collector's id as the strategy name. getContextCollector later resolves the configured strategy
 * name back to an ErbCollectors entry by name or id, again defaulting to Rag.
 */
package com.intellij.ml.llm.erb.completion.kit

import com.intellij.ml.inline.completion.impl.ControlModelState
import com.intellij.ml.inline.completion.impl.kit.MLCompletionEnclosuresSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.inline.completion.impl.postprocessing.MLCompletionPipelineConfigurator
import com.intellij.ml.inline.completion.ruby.RubyEnclosuresSupporter
import com.intellij.ml.inline.completion.ruby.RubyMultilineSupporter
import com.intellij.ml.inline.completion.ruby.RubyStringLiteralSupporter
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionKitSettings
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKitBase
import com.intellij.ml.llm.erb.completion.context.ErbCollectors
import com.intellij.ml.llm.erb.completion.processing.ErbPipelineConfigurator
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.text.nullize
import org.jetbrains.plugins.ruby.erb.ErbLanguage

internal class ErbCloudCompletionKit : CloudCompletionLanguageKitBase() {
  /**
   * Each supporter is built once, on first access, and shared by all later calls.
   */
  override val enclosures: MLCompletionEnclosuresSupporter by lazy { RubyEnclosuresSupporter() }

  override val multilineSupporter: MLCompletionMultilineSupporter by lazy { RubyMultilineSupporter() }

  override val pipelineConfigurator: MLCompletionPipelineConfigurator by lazy { ErbPipelineConfigurator() }

  override val stringLiteralSupporter: MLCompletionStringLiteralSupporter by lazy { RubyStringLiteralSupporter() }

  override val defaultLanguageSettings: CloudCompletionKitSettings
    get() {
      // a collector chosen in the registry overrides the default one
      val registryValue = Registry.get("completion.cloud.context.strategy.erb")
      // A registry key with options yields its selected option, otherwise its raw string is used;
      // nullize turns an empty value into null so the default collector applies.
      val customOption = if (registryValue.asOptions().isNotEmpty()) registryValue.selectedOption.nullize() else registryValue.asString().nullize()
      // valueOf needs the exact enum constant name, so an id or a misspelled value throws
      // IllegalArgumentException.
      val collector = if (customOption != null) ErbCollectors.valueOf(customOption) else this.defaultCollector
      return CloudCompletionKitSettings(
        ErbLanguage.INSTANCE,
        true,
        contextCollectionStrategyName = collector.id,
        controlModelState = ControlModelState.SILENT,
      )
    }

  override fun getContextCollector(): ContextCollector {
    // Both name and id are accepted because defaultLanguageSettings stores the id, while the
    // strategy name may also hold the constant name.
    ErbCollectors.entries.firstOrNull {
      (it.name == languageSettings.contextCollectionStrategyName) || (it.id == languageSettings.contextCollectionStrategyName)
    }.let {
      if (it != null) {
        return it
      }
    }
    return defaultCollector
  }

  private val defaultCollector: ErbCollectors
    get() = ErbCollectors.Rag
}
