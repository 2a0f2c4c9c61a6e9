/*
 * Adapts the Python cloud completion kit for Jupyter notebooks by forwarding nearly every kit
 * member to one wrapped PythonCloudCompletionKit instance. Only two members differ: files are
 * gathered by JupyterFileCollector instead of the delegate's collector, and the kit reports itself
 * as hidden in settings. The settings, display name, context collector and every postprocessing
 * supporter come from the delegate. Notebook completion therefore follows whatever the Python kit
 * returns at the time of each call, and a change to the Python kit's behaviour changes notebook
 * behaviour as well.
 */
package com.intellij.ml.llm.jupyter.python.completion.cloud

import com.intellij.ml.inline.completion.features.autoimport.ImportFixer
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricher
import com.intellij.ml.inline.completion.impl.control.ControlModelService
import com.intellij.ml.inline.completion.impl.kit.MLCompletionEnclosuresSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionSkipLocationSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.inline.completion.impl.postprocessing.MLCompletionPipelineConfigurator
import com.intellij.ml.inline.completion.impl.relevance.RelevanceModelService
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector
import com.intellij.ml.llm.completion.cloud.context.mainEditor.FileCollector
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionKitSettings
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKit
import com.intellij.ml.llm.python.completion.cloud.PythonCloudCompletionKit
import org.jetbrains.annotations.ApiStatus

internal class JupyterPythonCloudCompletionKit : CloudCompletionLanguageKit {
  /**
   * The delegate is created once per kit instance. Every forwarding getter reads from it on each
   * access, so nothing is cached here.
   */
  private val delegate = PythonCloudCompletionKit()

  override fun prefersMellum(request: CloudCompletionRequest): Boolean {
    return delegate.prefersMellum(request)
  }

  /**
   * This is the one override on the data path: notebook files are collected by
   * JupyterFileCollector, while the context collector below still comes from the Python kit.
   */
  override val fileCollector: FileCollector
    get() = JupyterFileCollector

  override fun getContextCollector(): ContextCollector {
    return delegate.getContextCollector()
  }

  /**
   * The settings are returned straight from the delegate, so this kit keeps no settings of its
   * own.
   */
  override val languageSettings: CloudCompletionKitSettings
    get() = delegate.languageSettings

  /**
   * The value is constant, unlike the delegated members around it.
   */
  override val hideInSettings: Boolean
    get() = true

  override val displayName: String
    get() = delegate.displayName

  override fun isExperimental(): Boolean {
    return delegate.isExperimental()
  }

  override val importFixer: ImportFixer
    get() = delegate.importFixer

  override val multilineSupporter: MLCompletionMultilineSupporter
    get() = delegate.multilineSupporter

  override val stringLiteralSupporter: MLCompletionStringLiteralSupporter
    get() = delegate.stringLiteralSupporter

  override val enclosures: MLCompletionEnclosuresSupporter
    get() = delegate.enclosures

  override val suggestionEnricher: SuggestionEnricher
    get() = delegate.suggestionEnricher

  override val pipelineConfigurator: MLCompletionPipelineConfigurator
    get() = delegate.pipelineConfigurator

  override val skipLocation: MLCompletionSkipLocationSupporter
    get() = delegate.skipLocation

  override val filterModelService: RelevanceModelService
    get() = delegate.filterModelService

  @get:ApiStatus.Experimental
  override val triggerModelService: ControlModelService
    get() = delegate.triggerModelService
}
