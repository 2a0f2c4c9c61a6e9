package com.intellij.ml.llm.completion.cloud.experiments

import com.intellij.lang.Language
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionKitSettings
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName

/** One group of an experiment: how it sets up the kit settings, and whether it turns completion on or off. */
interface AIExperiment {
  val id: Int
  /** Null leaves completion on or off as the other settings say. */
  val completionEnabled: Boolean?
  /** The only language the group applies to; null for every language. */
  val targetLanguageId: String?

  fun CloudCompletionKitSettings.settingsSetup() {}
}

/** An experiment of one language and build: the user fraction in it and its groups. */
class RawAIExperimentData(
  val languageId: String,
  val releaseVersion: String,
  val userFraction: Double,
  val groups: List<AIExperiment>,
) {
  /**
   * Only the exact version string "EAP" marks an EAP build.
   */
  val isEAP: Boolean get() = releaseVersion == EAP_VERSION

  companion object {
    const val EAP_VERSION: String = "EAP"
  }
}

/** Gives the experiments of a language. */
interface AIExperimentConnector {
  fun connect(languageId: String): List<RawAIExperimentData>

  /** A connector as plugin.xml registers it, for the language with id [language]. */
  class Bean {
    var language: String = ""
    var implementationClass: String = ""

    // Created on first use through the no-argument constructor, by the plugin's class loader. A
    // class that does not implement the interface fails at the cast.
    val instance: AIExperimentConnector by lazy {
      Class.forName(implementationClass, true, AIExperimentConnector::class.java.classLoader).getDeclaredConstructor().newInstance() as AIExperimentConnector
    }
  }

  companion object {
    /**
     * Beans are matched to a language by its id.
     */
    private val EP_NAME = ExtensionPointName<Bean>("com.intellij.ml.llm.experimentConnector")

    /** The experiments of [language] from the connectors registered for it; null when there are none. */
    fun getExperiments(language: Language): List<RawAIExperimentData>? =
      EP_NAME.extensionList.filter { it.language == language.id }.flatMap { it.instance.connect(language.id) }.ifEmpty { null }
  }
}

/** Builds the experiments of a language, one per kind of build. */
class ExperimentsBuilder(private val languageId: String) {
  class Block {
    var isEnabled: Boolean = true
    /**
     * All users unless the block sets a fraction.
     */
    var userFraction: Double = 1.0
    var groups: List<AIExperiment> = emptyList()
  }

  internal val result = mutableListOf<RawAIExperimentData>()

  internal fun add(version: String, init: Block.() -> Unit) {
    val block = Block().apply(init)
    // A disabled block adds nothing, so a build may end up with no experiment.
    if (block.isEnabled) result.add(RawAIExperimentData(languageId, version, block.userFraction, block.groups))
  }
}

/** The experiment of release [version]. */
fun ExperimentsBuilder.release(version: String, init: ExperimentsBuilder.Block.() -> Unit) = add(version, init)

/** The experiment of EAP builds. */
fun ExperimentsBuilder.eap(init: ExperimentsBuilder.Block.() -> Unit) = add(RawAIExperimentData.EAP_VERSION, init)

/**
 * Blocks are kept in the order they were declared.
 */
fun experiments(languageId: String, init: ExperimentsBuilder.() -> Unit): List<RawAIExperimentData> = ExperimentsBuilder(languageId).apply(init).result

/** Finds the experiment group of this installation. */
interface AIAExperimentFetcher {
  fun getExperimentGroup(language: Language): AIExperiment?

  fun getExperimentNumber(language: Language): Int? = getExperimentGroup(language)?.id

  companion object {
    /**
     * Null when no fetcher service is present. Callers then fall back to no experiment.
     */
    fun getInstance(): AIAExperimentFetcher? = service()
  }
}
