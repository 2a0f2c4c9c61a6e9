/*
 * Stores consent decisions for downloading shared indexes, keyed by kind and URL, in
 * shared-indexes.xml, and answers whether a download may proceed. A reentrant lock guards the
 * stored item list. decisionFor checks a project-specific decision first, then a stored item, then
 * a default by kind; filterAllowed and isAllowedFor build on it.
 */
package com.intellij.indexing.shared.download

import com.intellij.indexing.shared.download.IndexDownloadConsentDecision.ALLOWED
import com.intellij.indexing.shared.download.IndexDownloadConsentDecision.DENIED
import com.intellij.indexing.shared.download.IndexDownloadConsentDecision.UNKNOWN
import com.intellij.openapi.components.SettingsCategory
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.project.Project
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

@State(
  name = "download-consent",
  storages = [Storage("shared-indexes.xml")],
  allowLoadInTests = true,
  category = SettingsCategory.TOOLS,
)
class SharedIndexDownloadConsentStore
  : SimplePersistentStateComponent<IndexDownloadConsentState>(IndexDownloadConsentState()) {

  // Holding the lock means replacing the whole state, including through reset, cannot overlap with
  // readers or writers of consentItems.
  override fun loadState(state: IndexDownloadConsentState) {
    lock.withLock {
      super.loadState(state)
    }
  }

  // Must be reentrant, because filterAllowed holds it while calling decisionFor, which takes it
  // again.
  private val lock = ReentrantLock()

  fun reset() {
    loadState(IndexDownloadConsentState())
  }

  fun filterAllowed(suggestions: List<SharedIndexSuggestion>, project: Project?): List<SharedIndexSuggestion> {
    lock.withLock {
      // Each distinct key is resolved only once, and the final filter keeps the input order and
      // any duplicates. Example: two suggestions sharing a jdk key and one unstored key of another
      // kind give two keys with one allowed, so both jdk suggestions come back.
      val keys = suggestions.map { it.toKey() }.distinct()
      val allowedKeys = keys.filter { isAllowedFor(it, project) }.toSet()
      return suggestions.filter { it.toKey() in allowedKeys }
    }
  }

  fun isDecisionOverriden(key: IndexDownloadConsentDecisionKey, project: Project): Boolean {
    return getProjectSpecificDecision(key, project) != UNKNOWN
  }

  fun decisionFor(key: IndexDownloadConsentDecisionKey, project: Project?): IndexDownloadConsentDecision {
    lock.withLock {
      val overridenDecision = project?.let { getProjectSpecificDecision(key, it) }
      // UNKNOWN counts as no override, so the lookup falls through to the stored item and then to
      // the default.
      if (overridenDecision != null && overridenDecision != UNKNOWN) {
        return overridenDecision
      }
      val storedDecision = state.consentItems.find { it.toKey() == key }?.download
      return storedDecision ?: defaultConsentDecision(key)
    }
  }

  private fun defaultConsentDecision(key: IndexDownloadConsentDecisionKey) =
    when (key.kind) {
      "project", "jdk" -> ALLOWED
      else -> DENIED
    }

  fun loadAllDecisions(kind: String): List<IndexDownloadConsentDecisionKey> {
    lock.withLock {
      return state.consentItems.mapNotNull { it.toKey() }.filter { it.kind == kind }
    }
  }

  fun isDecisionExists(key: IndexDownloadConsentDecisionKey) : Boolean {
    lock.withLock {
      return state.consentItems.any { it.toKey() == key }
    }
  }

  fun isAllowedFor(key: IndexDownloadConsentDecisionKey, project: Project?): Boolean {
    return decisionFor(key, project) == ALLOWED
  }

  fun setDecisionFor(key: IndexDownloadConsentDecisionKey, allow: IndexDownloadConsentDecision) {
    setDecisionFor(listOf(key), allow)
  }

  fun setDecisionFor(keys: Collection<IndexDownloadConsentDecisionKey>, decision: IndexDownloadConsentDecision) {
    lock.withLock {
      val keysSet = keys.toSet()
      // items without a valid key are dropped as well
      state.consentItems.removeAll { it.toKey()?.let { key -> key in keysSet } != false }
      for (key in keysSet) {
        state.consentItems.add(IndexDownloadConsentItem().also {
          it.kind = key.kind
          it.download = decision
          it.url = key.url.trim()
        })
      }
      state.intIncrementModificationCount()
    }
  }
}
