// Stands in for the host's shared-index lookup, the caller of the shared-index download: fetches the chunk the user names.
package com.intellij.launcher

import com.intellij.indexing.shared.download.IndexDownloadConsentDecision
import com.intellij.indexing.shared.download.SharedIndexAuthLifetimeHolder
import com.intellij.indexing.shared.download.SharedIndexCompression
import com.intellij.indexing.shared.download.SharedIndexDownloadConsentStore
import com.intellij.indexing.shared.download.SharedIndexDownloadInfo
import com.intellij.indexing.shared.download.SharedIndexDownloadNotifications
import com.intellij.indexing.shared.download.SharedIndexLookupRequest
import com.intellij.indexing.shared.download.SharedIndexLookupResult
import com.intellij.indexing.shared.download.SharedIndexSuggestion
import com.intellij.indexing.shared.download.downloadChunk
import com.intellij.indexing.shared.download.permanentToken.PermanentTokenEnsureParams
import com.intellij.indexing.shared.download.permanentToken.PermanentTokenWrapper
import com.intellij.indexing.shared.download.permanentToken.SharedIndexAuthPermanentNotifications
import com.intellij.indexing.shared.platform.impl.SharedIndexChunkConfiguration
import com.intellij.indexing.shared.platform.impl.SharedIndexChunkConfigurationImpl
import com.intellij.notification.Notification
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.SimpleDataContext
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.util.io.HttpRequests
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import javax.swing.SwingUtilities

/**
 * `--example shared-index-download --url U --size N --sha256 H --kind K [--name NAME] [--target DIR] [--token T] [--consent allow|deny]`:
 * U is an index archive (`.xz` or plain) of N bytes with SHA-256 H as served, saved in DIR (default: the project folder).
 * With no stored decision for K and U, the user is asked whether to download, and the answer is stored; without a display
 * `--consent` answers (without it the kind's default holds). Without a display, T answers the token prompt that a server
 * refusing the download (401/403) brings up.
 */
object SharedIndexDownloadExample {
  fun run(project: Project, options: Map<String, String?>): Boolean {
    fun option(name: String) = options["--$name"] ?: error("--example shared-index-download needs --$name")
    val url = option("url")
    val kind = option("kind")
    val suggestion = SharedIndexSuggestion(kind, url, options["--name"] ?: url.substringAfterLast('/').substringBefore('.'))
    val consent = service<SharedIndexDownloadConsentStore>()
    if (!consent.isDecisionExists(suggestion.toKey())) askConsent(suggestion, options)?.let { consent.setDecisionFor(suggestion.toKey(), it) }
    if (consent.filterAllowed(listOf(suggestion), project).isEmpty()) {
      println("Shared indexes of kind $kind from $url are not allowed (Shared Indexes settings)")
      return false
    }
    val name = suggestion.presentableName
    val result = SharedIndexLookupResult(SharedIndexLookupRequest(kind, name), "$kind-$name", url, option("size").toLong(),
                                         option("sha256"), if (url.endsWith(".xz")) SharedIndexCompression.XZ else SharedIndexCompression.NONE)
    val target = Path.of(options["--target"] ?: project.basePath!!).toAbsolutePath().resolve("$kind-$name.ijx")
    if (download(project, result, suggestion, target)) return true
    if (!refused(url)) return false

    // The server wants a permanent token: ask for it as the host does, and download again once a working one is stored.
    val retried = CompletableFuture<Boolean>()
    val request = PermanentTokenEnsureParams(url, SharedIndexAuthLifetimeHolder.getNextDisposable(project)) {
      Host.application.executeOnPooledThread { retried.complete(download(project, result, suggestion, target)) }
    }
    SharedIndexAuthPermanentNotifications(PermanentTokenWrapper(url)).showNotification(request)
    if (!Host.application.isHeadlessEnvironment) return false // the user answers through the notification
    val token = options["--token"] ?: return false
    // Without a display the dialogs take their answers in order: the token, then "no" to trying another one.
    Messages.testAnswers.addAll(listOf(token, Messages.NO))
    val notification = Host.notifications.last()
    val event = AnActionEvent(SimpleDataContext.builder(null).add(Notification.KEY, notification).build(),
                              notification.actions.single().templatePresentation.clone())
    SwingUtilities.invokeAndWait { notification.actions.single().actionPerformed(event) }
    while (!retried.isDone && Messages.testAnswers.isNotEmpty()) Thread.sleep(50)
    Messages.testAnswers.clear()
    if (!retried.isDone) println("The server at $url did not accept the token")
    return retried.getNow(false)
  }

  /** Asks whether [suggestion] may be downloaded; null when there is no display and no `--consent` to answer. */
  private fun askConsent(suggestion: SharedIndexSuggestion, options: Map<String, String?>): IndexDownloadConsentDecision? {
    if (Host.application.isHeadlessEnvironment) {
      val answer = options["--consent"] ?: return null
      Messages.testAnswers.add(if (answer == "allow") Messages.YES else Messages.NO)
    }
    var answer = Messages.NO
    SwingUtilities.invokeAndWait {
      answer = Messages.showYesNoDialog("Download shared indexes for ${suggestion.sharedIndexConsentNotificationKindPresentableText} " +
                                        "${suggestion.presentableName} from ${suggestion.url}?", "Shared Indexes", null)
    }
    println("Shared indexes of kind ${suggestion.kind} from ${suggestion.url}: ${if (answer == Messages.YES) "allowed" else "denied"}")
    return if (answer == Messages.YES) IndexDownloadConsentDecision.ALLOWED else IndexDownloadConsentDecision.DENIED
  }

  private fun download(project: Project, result: SharedIndexLookupResult, suggestion: SharedIndexSuggestion, target: Path): Boolean {
    val start = System.currentTimeMillis()
    if (!result.downloadChunk(target, project, EmptyProgressIndicator())) {
      println("Shared index ${result.chunkUniqueId} was not downloaded from ${result.url}")
      return false
    }
    val millis = System.currentTimeMillis() - start
    val chunkId = try {
      (SharedIndexChunkConfiguration.getInstance() as SharedIndexChunkConfigurationImpl).registerChunk(target)
    }
    catch (e: IOException) {
      println("$target is not a shared index archive: ${e.message}")
      Files.deleteIfExists(target)
      return false
    }
    println("Shared index ${result.chunkUniqueId} saved as $target and registered as chunk $chunkId")
    service<SharedIndexDownloadNotifications>()
      .notifySharedIndexInstalled(project, listOf(SharedIndexDownloadInfo(listOf(suggestion), Files.size(target), millis)))
    return true
  }

  /** Whether the server refuses [url] for want of a token. */
  private fun refused(url: String): Boolean = try {
    HttpRequests.request(url).throwStatusCodeException(true).connect { false }
  }
  catch (e: HttpRequests.HttpStatusException) {
    e.statusCode == 401 || e.statusCode == 403
  }
  catch (e: IOException) {
    false
  }
}
