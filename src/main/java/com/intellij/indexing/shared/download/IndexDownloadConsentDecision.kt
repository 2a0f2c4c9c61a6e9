/*
 * Keeps per-project download decisions for shared indexes. Each stored item pairs a kind and a URL
 * with a decision, and a lookup turns items into keys and matches them against the asked key.
 * Items missing a kind or a URL never match, and a key with no matching item reads as UNKNOWN.
 */
package com.intellij.indexing.shared.download

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.StoragePathMacros
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

enum class IndexDownloadConsentDecision { ALLOWED, DENIED, UNKNOWN }

/**
 * What a consent decision is about: a kind of shared index and the URL it is fetched from.
 */
data class IndexDownloadConsentDecisionKey(val kind: String, val url: String)

class IndexDownloadConsentItem : BaseState() {
  var kind by string()
  var url by string()
  var download by enum(IndexDownloadConsentDecision.UNKNOWN)

  /**
   * Null when either field was never set, so such an item never equals a key in lookups.
   */
  fun toKey(): IndexDownloadConsentDecisionKey? {
    val kind = kind ?: return null
    val url = url ?: return null
    return IndexDownloadConsentDecisionKey(kind, url)
  }
}

class IndexDownloadConsentState : BaseState() {
  var consentItems by list<IndexDownloadConsentItem>()
}

/**
 * Decisions that hold for one project only and override the application-wide ones.
 */
@Service(Service.Level.PROJECT)
@State(name = "download-consent-project", storages = [Storage(StoragePathMacros.WORKSPACE_FILE)])
class SharedIndexProjectConsentStore : SimplePersistentStateComponent<IndexDownloadConsentState>(IndexDownloadConsentState())

/**
 * find takes the first matching item, so with duplicate keys the earlier entry wins; no match
 * gives UNKNOWN.
 */
internal fun getProjectSpecificDecision(key: IndexDownloadConsentDecisionKey, project: Project): IndexDownloadConsentDecision =
  project.service<SharedIndexProjectConsentStore>().state.consentItems.find { it.toKey() == key }?.download
  ?: IndexDownloadConsentDecision.UNKNOWN
