/*
 * Obtains the sudo password and raises profiler notifications. getSudoPassword reuses a stored
 * password once it validates. Otherwise it asks the user through a dialog, which runs on the UI
 * thread. All of the show helpers pass through showNotification, which posts to the
 * ProfilerNotification group with any given actions.
 */
package com.intellij.profiler

import com.intellij.credentialStore.Credentials
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import com.intellij.profiler.sudo.ValidationResult
import com.intellij.profiler.sudo.removeOldSudoPassword
import com.intellij.profiler.sudo.showSudoAuthDialog
import com.intellij.profiler.sudo.getStoredSudoPassword
import com.intellij.profiler.sudo.validateSudoPassword

object ProfilerManager {
  private val GROUP_WITH_LOG = NotificationGroupManager.getInstance().getNotificationGroup("ProfilerNotification")

  /**
   * Returns null when the indicator is already canceled, when validation is canceled, or when the
   * dialog yields no credentials. With no stored password it shows the dialog; INVALID removes the
   * stored entry and then shows the dialog; VALID returns the stored password unchanged. A
   * password typed into the dialog is returned without being validated here.
   */
  fun getSudoPassword(project: Project, indicator: ProgressIndicator?): String? {
    // check if last used password is still valid
    val lastUsedPassword: Credentials? = getStoredSudoPassword()
    var storedPassword = lastUsedPassword?.passwordAsString

    // Cancellation is checked only once, before validating or prompting; a later cancel shows up
    // only as a CANCELED result from validateSudoPassword.
    if (indicator?.isCanceled == true) {
      return null
    }

    if (storedPassword == null) {
      // enter password manually
      val credentials = invokeAndWaitIfNeeded {
        showSudoAuthDialog(null, project)
      }
      return credentials?.passwordAsString
    }
    else {
      val validationResult = validateSudoPassword(storedPassword, indicator)
      return when (validationResult) {
        ValidationResult.INVALID -> {
          // drop the stored password and show password dialog to re-enter it
          removeOldSudoPassword()

          val credentials = invokeAndWaitIfNeeded {
            showSudoAuthDialog(null, project)
          }
          credentials?.passwordAsString
        }
        ValidationResult.CANCELED -> {
          // user canceled current action. simply give up
          null
        }
        ValidationResult.VALID -> {
          // nothing else to do, the stored password is valid
          storedPassword
        }
      }
    }
  }

  /**
   * listOfNotNull turns a null action into an empty list, so the notification gets no buttons.
   */
  fun showStickyWarning(@NlsContexts.NotificationContent content: String, project: Project?, anAction: DumbAwareAction? = null) {
    showStickyWarning(content, project, listOfNotNull<DumbAwareAction>(anAction))
  }

  fun showStickyWarning(@NlsContexts.NotificationContent content: String, project: Project?, actions: Collection<DumbAwareAction> = emptyList()) {
    showNotification(content, NotificationType.WARNING, project, actions)
  }

  /**
   * Errors use the same group and single-action wrapping as warnings; only the notification type
   * differs.
   */
  fun showStickyError(@NlsContexts.NotificationContent content: String, project: Project?, anAction: DumbAwareAction? = null) {
    showNotification(content, NotificationType.ERROR, project, listOfNotNull<DumbAwareAction>(anAction))
  }

  fun showStickyInfo(@NlsContexts.NotificationContent content: String, project: Project?) {
    showNotification(content, NotificationType.INFORMATION, project)
  }

  /**
   * Each call creates and posts a new notification, so repeating a message shows it again.
   */
  private fun showNotification(@NlsContexts.NotificationContent content: String, notificationType: NotificationType,
                               project: Project?, actions: Collection<DumbAwareAction> = emptyList()) {
    val notification = GROUP_WITH_LOG.createNotification(content, notificationType)
    notification.addActions(actions)
    notification.notify(project)
  }

}
