/*
 * Defines cloud-specific statistics fields logged during the completion model execution phase and
 * exposes them to inline completion session logging. ModelExecution registers its fields against
 * that phase, and CollectorExtension contributes that single group through the session logs
 * extension point.
 */
package com.intellij.ml.llm.completion.cloud.logs

import com.intellij.codeInsight.inline.completion.logs.InlineCompletionLogsContainer
import com.intellij.codeInsight.inline.completion.logs.InlineCompletionSessionLogsEP
import com.intellij.codeInsight.inline.completion.logs.PhasedLogs
import com.intellij.internal.statistic.eventLog.events.EventField
import com.intellij.internal.statistic.eventLog.events.EventFields

object CloudSpecificLogs {

  object ModelExecution : PhasedLogs(InlineCompletionLogsContainer.Phase.COMPLETION_MODEL_EXECUTION) {

    /**
     * Records the class of the completion client that served the request; the value may be null.
     */
    val COMPLETION_CLIENT: EventField<Class<*>?> = register(EventFields.Class("completion_client"))

    /**
     * The logged value is checked against the regexp reference named "version".
     */
    val LLM_PLUGIN_VERSION: EventField<String?> = register(
      EventFields.StringValidatedByRegexpReference(
        "llm_plugin_version",
        "version",
        "Plugin version of the completion client"
      )
    )
  }

  class CollectorExtension() : InlineCompletionSessionLogsEP {

    /**
     * ModelExecution is the only group this extension contributes.
     */
    override val logGroups: List<ModelExecution> = listOf(ModelExecution)
  }

}
