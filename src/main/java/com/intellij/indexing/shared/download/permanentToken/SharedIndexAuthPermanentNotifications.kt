/*
 * Asks the user for a permanent token for a shared-index server through one informational
 * notification at a time, then validates and stores the token that is entered. A call to
 * showNotification claims the pending slot and the one-shot ask gate, records the request and
 * shows the notification. Its action runs askForToken, which reads a token, tests it and, on
 * success, stores it in the wrapper and notifies the recorded request. The gate stays closed after
 * one notification is shown, until ensureNotificationPossible or a successful token reopens it.
 */
package com.intellij.indexing.shared.download.permanentToken

import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Disposer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class SharedIndexAuthPermanentNotifications(val wrapper: PermanentTokenWrapper) : Disposable {
  private val myAllowToAsk = AtomicBoolean(true)
  private val myPendingNotification = AtomicReference<Notification?>(null)
  private val myLatestCallback = AtomicReference<PermanentTokenEnsureParams?>(null)

  /**
   * Expiring the pending notification also runs its whenExpired hook, which finds the slot already
   * cleared and changes nothing.
   */
  override fun dispose() {
    myPendingNotification.getAndSet(null)?.expire()
    myLatestCallback.set(null)
  }

  fun ensureNotificationPossible() {
    myAllowToAsk.set(true)
  }

  fun showNotification(request: PermanentTokenEnsureParams) {
    // A request whose lifetime is already disposed gets no notification.
    if (Disposer.isDisposed(request.lifetime)) return

    val notification =
      NotificationGroupManager.getInstance().getNotificationGroup("Shared Indexes User Action Response or Request")
        .createNotification(SharedIndexesBundle.message("notification.title.permanent.auth"),
                            SharedIndexesBundle.message("notification.content.permanent.auth", request.presentableUrl),
                            NotificationType.INFORMATION)
        .addAction(NotificationAction.createExpiring(SharedIndexesBundle.message("notification.action.permanent.enter")) { _, _ ->
          askForToken(request)
        })
    // The slot is cleared only if it still holds this notification, so a later notification in the
    // slot is not dropped.
    notification.whenExpired {
      myPendingNotification.compareAndSet(notification, null)
    }

    // At most one notification is pending; a second request while one is shown is dropped, and
    // a shown notification frees the slot only on expiry.
    if (!myPendingNotification.compareAndSet(null, notification)) return
    // When the gate is closed, the slot just claimed is released so a later call can claim it
    // after ensureNotificationPossible.
    if (!myAllowToAsk.compareAndSet(true, false)) {
      myPendingNotification.compareAndSet(notification, null)
      return
    }

    // askForToken checks this field, so the action does nothing once the request is disposed or
    // has been answered.
    myLatestCallback.set(request)
    Disposer.register(request.lifetime) {
      // Compare-and-set leaves a newer request in place when an older request's lifetime ends.
      myLatestCallback.compareAndSet(request, null)
    }

    notification.notify(null)
  }

  private fun askForToken(request: PermanentTokenEnsureParams) {
    // The dialog is skipped when no request is waiting for a token.
    if (myLatestCallback.get() == null) return

    val value = Messages.showInputDialog(SharedIndexesBundle.message("message.text.permanent.enter", request.presentableUrl),
                                         SharedIndexesBundle.message("message.title.permanent.enter"),
                                         null
    ) ?: return

    val token = value.trim()

    wrapper.resetToken()
    testConnectionUnderProgress(request, token) { success ->
      if (success) {
        // Reopening the gate lets a later request show a notification again; getAndSet notifies
        // the waiting request at most once.
        myAllowToAsk.set(true)
        wrapper.setToken(token)
        myLatestCallback.getAndSet(null)?.notifyTokenUpdated()
      } else {
        val result = Messages.showYesNoDialog(SharedIndexesBundle.message("message.text.permanent.enter.error", request.presentableUrl),
                                              SharedIndexesBundle.message("message.title.permanent.enter"),
                                              null)
        // Choosing yes shows the input dialog again. Choosing no leaves the gate closed, so no new
        // notification appears until ensureNotificationPossible.
        if (result == Messages.YES) {
          invokeLater {
            askForToken(request)
          }
        }
      }
    }
  }
}
