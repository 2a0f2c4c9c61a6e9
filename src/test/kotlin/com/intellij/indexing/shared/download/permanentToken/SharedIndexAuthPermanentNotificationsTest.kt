/*
 * Checks the notification that asks for a permanent token. A local server accepts only "Bearer
 * good-token" and records every Authorization header it receives. Queued Messages answers play the
 * user: they enter a wrong token, agree to retry, then enter the accepted one. The tests check
 * that the prompt is shown once per pending request, that only the accepted token is stored and
 * used for request headers, that the waiting request is notified, and that prompting stays off
 * after a cancelled dialog until ensureNotificationPossible is called.
 */
package com.intellij.indexing.shared.download.permanentToken

import com.intellij.indexing.shared.download.SharedIndexAuthHolder
import com.intellij.indexing.shared.download.SharedIndexAuthLifetimeHolder
import com.intellij.indexing.shared.download.SharedIndexLookupRequest
import com.intellij.launcher.Host
import com.intellij.notification.Notification
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.SimpleDataContext
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Disposer
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The permanent-token prompt. */
class SharedIndexAuthPermanentNotificationsTest {
  private val project = Host.openProject(Files.createTempDirectory("shared-index-token"))

  @Test
  fun `the token prompt asks again after a refused token and stores the one the server accepts`() {
    val seenTokens = CopyOnWriteArrayList<String?>()
    // Answers 200 for the accepted token and 401 for anything else, always without a body, and
    // records each header including null.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      createContext("/") { exchange ->
        exchange.use {
          val auth = it.requestHeaders.getFirst("Authorization")
          seenTokens.add(auth)
          it.sendResponseHeaders(if (auth == "Bearer good-token") 200 else 401, -1)
        }
      }
      start()
    }
    try {
      val url = "http://127.0.0.1:${server.address.port}/shared-index/jdk/chunk.ijx.xz"
      val wrapper = PermanentTokenWrapper(url)
      val prompts = SharedIndexAuthPermanentNotifications(wrapper)
      val updated = CountDownLatch(1)
      // The callback opens the latch once a working token has been stored.
      val request = PermanentTokenEnsureParams(url, SharedIndexAuthLifetimeHolder.getNextDisposable(project)) { updated.countDown() }

      val before = Host.notifications.size
      // The second call, made while the first prompt is still pending, adds no notification.
      prompts.showNotification(request)
      prompts.showNotification(request)
      assertEquals(before + 1, Host.notifications.size, "a second request while one is pending shows nothing")
      val notification = Host.notifications.last()
      assertEquals("Shared Indexes User Action Response or Request", notification.groupId)
      assertTrue("127.0.0.1:${server.address.port}" in notification.content)

      // Answers are taken in order. " bad-token " and "good-token " arrive trimmed, as the
      // recorded headers show, and YES agrees to try again after the 401.
      Messages.testAnswers.addAll(listOf(" bad-token ", Messages.YES, "good-token "))
      // Runs the notification's single action on the EDT, with the notification in the data
      // context.
      val event = AnActionEvent(SimpleDataContext.builder(null).add(Notification.KEY, notification).build(),
                                notification.actions.single().templatePresentation.clone())
      SwingUtilities.invokeAndWait { notification.actions.single().actionPerformed(event) }

      assertTrue(updated.await(10, TimeUnit.SECONDS), "the request is told once a working token is stored")
      // Exactly two requests reached the server: the refused token, then the accepted one.
      assertEquals(listOf("Bearer bad-token", "Bearer good-token"), seenTokens)
      assertTrue(Messages.testAnswers.isEmpty())
      assertEquals("good-token", wrapper.getToken())
      // After this, the auth holder adds the stored token to requests for this URL.
      assertEquals(mapOf("Authorization" to "Bearer good-token"),
                   service<SharedIndexAuthHolder>().resolveHeaders(url, SharedIndexLookupRequest("jdk", "c"), EmptyProgressIndicator()))
      assertTrue(notification.isExpired)

      // Disposing the prompts and resetting the token leaves the wrapper with no token.
      Disposer.dispose(prompts)
      wrapper.resetToken()
      assertNull(wrapper.getToken())
    }
    finally {
      // Clearing the queued answers keeps leftovers out of later tests.
      server.stop(0)
      Messages.testAnswers.clear()
    }
  }

  @Test
  fun `the token prompt shows again once asking is re-armed after the user cancelled the token dialog`() {
    val url = "http://127.0.0.1:1/shared-index/jdk/chunk.ijx.xz"
    val prompts = SharedIndexAuthPermanentNotifications(PermanentTokenWrapper(url))
    val request = PermanentTokenEnsureParams(url, SharedIndexAuthLifetimeHolder.getNextDisposable(project)) {}
    // With an empty answer queue the token dialog gets no input, which this test treats as the
    // user cancelling. The notification still expires.
    Messages.testAnswers.clear()
    try {
      val before = Host.notifications.size
      prompts.showNotification(request)
      val notification = Host.notifications.last()
      val event = AnActionEvent(SimpleDataContext.builder(null).add(Notification.KEY, notification).build(),
                                notification.actions.single().templatePresentation.clone())
      SwingUtilities.invokeAndWait { notification.actions.single().actionPerformed(event) }
      assertTrue(notification.isExpired)

      // After the cancel, prompts are ignored until ensureNotificationPossible re-arms them.
      prompts.showNotification(request)
      assertEquals(before + 1, Host.notifications.size, "no prompt while asking is off")
      prompts.ensureNotificationPossible()
      prompts.showNotification(request)
      assertEquals(before + 2, Host.notifications.size, "a prompt once asking is re-armed")
    }
    finally {
      // Disposing the prompts releases them even if an assertion failed.
      Disposer.dispose(prompts)
    }
  }
}
