/*
 * Sets up full-line ML completion for the OC language by plugging OC-specific parts into the base
 * supporter. It supplies a formatter factory, default model and language settings, and lazily
 * built helpers: an enricher, an import fixer, a pipeline configurator and a multiline supporter.
 * It also parses completion text into PSI as an OC code fragment.
 */
package com.intellij.fullLine.cpp

import com.intellij.ml.inline.completion.cpp.OCImportFixer
import com.intellij.ml.inline.completion.cpp.OCMultilineSupporter
import com.intellij.ml.inline.completion.cpp.OCPipelineConfigurator
import com.intellij.ml.inline.completion.cpp.OCSuggestionEnricher
import com.intellij.ml.inline.completion.features.autoimport.ImportFixer
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricherBase
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.inline.completion.impl.postprocessing.MLCompletionPipelineConfigurator
import com.intellij.ml.inline.completion.impl.relevance.FilterModelState
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.util.PlatformUtils
import com.jetbrains.cidr.lang.OCLanguage
import com.jetbrains.cidr.lang.util.OCElementFactory
import org.jetbrains.completion.full.line.language.CodeFormatter
import org.jetbrains.completion.full.line.language.LangState
import org.jetbrains.completion.full.line.language.ModelSettings
import org.jetbrains.completion.full.line.language.RAGSettings
import org.jetbrains.completion.full.line.language.formatters.TextFormatter
import org.jetbrains.completion.full.line.language.supporters.BaseFullLineLanguageSupporter
import org.jetbrains.completion.full.line.language.supporters.FullLineLanguageSettings

/**
 * Kept out of the settings UI because showInSettings is false.
 */
internal class OCFullLineSupporter : BaseFullLineLanguageSupporter() {
  override val showInSettings = false
  /**
   * Constructor reference, so each TextFormatter the base class supplies is wrapped in a new
   * OCCodeFormatter.
   */
  override val formatterFactory: (TextFormatter) -> CodeFormatter = ::OCCodeFormatter
  override val langState = LangState(isFailed = false)
  /**
   * RAG is turned off here even though useNative is set, so the native flag has no effect while
   * enabled stays false.
   */
  override val defaultModelSettings = ModelSettings(
    OCLanguage.getInstance(),
    modelVersion = "0.1.47-native-llama-bundle",
    griffinActive = true,
    ragSettings = RAGSettings(enabled = false, useNative = true),
  )
  override val defaultLanguageSettings= FullLineLanguageSettings(filterModelState = FilterModelState.UseDefault)
  override val stringLiteralSupporter = MLCompletionStringLiteralSupporter.EMPTY
  /**
   * A model refresh at startup happens only when the IDE is CIDR-based, as PlatformUtils.isCidr()
   * reports.
   */
  override val shouldRefreshModelOnStartup = PlatformUtils.isCidr()


  /**
   * Each helper is built on first access and then reused. The enricher gets the EMPTY
   * string-literal supporter declared above.
   */
  override val suggestionEnricher: SuggestionEnricherBase by lazy { OCSuggestionEnricher(stringLiteralSupporter) }
  override val importFixer: ImportFixer by lazy { OCImportFixer() }
  /**
   * OCPipelineConfigurator is an object, so this lazy only returns that single instance.
   */
  override val pipelineConfigurator: MLCompletionPipelineConfigurator by lazy { OCPipelineConfigurator }
  override val multilineSupporter: MLCompletionMultilineSupporter by lazy { OCMultilineSupporter() }

  /**
   * The name and fileType arguments are ignored, and the fragment is built from the text and
   * project alone with a null context.
   */
  override fun createFileFromText(name: String, fileType: FileType, text: String, project: Project): PsiFile =
    OCElementFactory.codeFragment(text, project, null, true, false)
}
