/*
 * Chooses the experiment group that the current user belongs to for a language, or null when none
 * applies. Nightly builds and languages with next edits enabled are ruled out first. Otherwise the
 * raw experiments are converted and ranked by ExperimentStatusManager, and the user's group number
 * is looked up among the groups of the matching raw experiment before the result is logged.
 */
package com.intellij.ml.llm.experiments

import com.intellij.lang.Language
import com.intellij.ml.inline.completion.NightlySupport
import com.intellij.ml.inline.completion.experiment.extendable.ExperimentStatusManager
import com.intellij.ml.llm.completion.cloud.experiments.AIAExperimentFetcher
import com.intellij.ml.llm.completion.cloud.experiments.AIExperiment
import com.intellij.ml.llm.completion.cloud.experiments.AIExperimentConnector
import com.intellij.ml.llm.nextEdits.language.NextEditLanguageSettings
import com.intellij.ml.llm.nextEdits.language.isEnabled
import com.intellij.ml.llm.nextEdits.settings.NextEditSettings

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class AIAExperimentFetcherImpl : AIAExperimentFetcher {
  override fun getExperimentGroup(
    language: Language,
  ): AIExperiment? {
    // Nightly builds never take part in experiments.
    if (NightlySupport.isNightly()) return null
    // if next edits are enabled for the language, do not participate in any experiments
    if (NextEditSettings.getInstance().state.enabled && NextEditLanguageSettings.getOrNull(language) != null
        && NextEditLanguageSettings.getOrNull(language)?.let { isEnabled(it) } == true) {
      return null
    }

    val experiments = AIExperimentConnector.getExperiments(language) ?: return null
    val processedExperiments = experiments.map { it.toProcessed() }
    val preferableExperiment = ExperimentStatusManager.getInstance().findPreferableExperiment(processedExperiments) ?: return null
    // experimentNumber stays null when the user is not in the chosen experiment.
    val experimentNumber = ExperimentStatusManager.getInstance().getExperimentInfo(preferableExperiment)
      .takeIf { it.inExperiment }
      ?.experiment

    // The raw experiment that matches the preferred one by language, version and EAP flag supplies
    // the groups to search.
    val resultGroup = experiments
      .firstOrNull {
        it.languageId == preferableExperiment.language
        && it.releaseVersion == preferableExperiment.targetVersion
        && it.isEAP == preferableExperiment.isEAP
      }
      ?.groups
      ?.firstOrNull { it.id == experimentNumber }

    // The result is logged even when it is null.
    AIAExperimentStatus.getInstance().logGroupFor(language.id, resultGroup)
    return resultGroup
  }
}
