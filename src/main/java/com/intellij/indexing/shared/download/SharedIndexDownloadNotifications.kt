/*
 * Posts one informational notification in the "Shared Indexes Log" group that summarizes installed
 * shared index downloads. An empty list posts nothing; otherwise the code picks a detailed message
 * or a merged one.
 */
package com.intellij.indexing.shared.download

import com.intellij.ide.nls.NlsMessages
import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import org.jetbrains.annotations.Nls
import java.util.TreeSet

@Service
class SharedIndexDownloadNotifications {
  fun notifySharedIndexInstalled(project: Project?, infos: List<SharedIndexDownloadInfo>) {
    if (infos.isEmpty()) {
      return
    }

    // The detailed message applies only when there is exactly one info with exactly one
    // suggestion; any other shape falls through to the merged summary.
    val message = infos.singleOrNull()?.suggestions?.singleOrNull()?.let {
      SharedIndexesBundle.message(
        "eventLog.downloaded.textAndSize",
        it.sharedIndexDownloadedPresentableText,
        StringUtil.formatFileSize(infos.single().downloadSize),
        NlsMessages.formatDurationApproximate(infos.single().downloadTimeMillis)
      )
    } ?: run {
      // Example: infos of 10 MB in 4 s and 5 MB in 2 s are reported as 15 MB and 6 s in total.
      val totalDownloadSize: Long = infos.sumByLong { downloadSize }
      val totalDownloadTime: Long = infos.sumByLong { downloadTimeMillis }
      // A TreeSet sorts and deduplicates the kind texts, so three suggestions of two kinds list
      // each kind once in a stable order.
      val kinds: TreeSet<@Nls String> = infos
        .asSequence()
        .flatMap { it.suggestions }
        .mapTo(TreeSet()) { it.sharedIndexConsentNotificationKindPresentableText }

      SharedIndexesBundle.message(
        "eventLog.downloaded.textAndSize.merged",
        StringUtil.formatFileSize(totalDownloadSize),
        NlsMessages.formatDurationApproximate(totalDownloadTime),
        NlsMessages.formatAndList(kinds)
      )
    }

    NotificationGroupManager.getInstance().getNotificationGroup("Shared Indexes Log")
      .createNotification(message, NotificationType.INFORMATION).notify(project)
  }

}
