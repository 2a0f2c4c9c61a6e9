package com.intellij.ml.llm.experiments

import com.intellij.ml.llm.completion.cloud.experiments.AIExperiment
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.util.concurrent.ConcurrentHashMap

/** The experiment group each language was last found in; none when it is in no group. */
@Service(Service.Level.APP)
class AIAExperimentStatus {
  private val groups = ConcurrentHashMap<String, Int>()

  fun logGroupFor(languageId: String, group: AIExperiment?) {
    // A null group removes the entry, so getGroupId then gives null rather than an old id.
    if (group == null) groups.remove(languageId) else groups[languageId] = group.id
  }

  fun getGroupId(languageId: String): Int? = groups[languageId]

  companion object {
    fun getInstance(): AIAExperimentStatus = service()
  }
}
