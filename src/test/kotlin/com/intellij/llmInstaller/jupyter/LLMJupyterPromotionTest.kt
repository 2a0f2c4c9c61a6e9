/*
 * Tests when the notebook AI promotion is offered. checkIsPromotionEnabled weighs the installation
 * id bucket, a cached enterprise licence answer, a registry override and stored properties: the
 * first-shown flag, the first-show timestamp, the clicked flag and the expired flag. reset runs
 * before and after each test. It clears those properties, the cached answer and the registry
 * value, and records the event count, so loggedEvents returns only this test's events.
 */
package com.intellij.llmInstaller.jupyter

import com.intellij.ide.util.PropertiesComponent
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.launcher.Host
import com.intellij.llmInstaller.edt
import com.intellij.llmInstaller.openPopups
import com.intellij.llmInstaller.waitFor
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.application.PermanentInstallationID
import com.intellij.openapi.util.registry.Registry
import java.nio.file.Files
import kotlin.math.abs
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The notebook AI promotion. */
class LLMJupyterPromotionTest {
  private val project = Host.openProject(Files.createTempDirectory("llm-promotion"))
  private val event = AnActionEvent(Host.dataContext(project, null), Presentation())
  /**
   * A getter, so each use fetches the current instance.
   */
  private val properties get() = PropertiesComponent.getInstance()
  private val timestampKey = "llm.jupyter.promote.first.show.timestamp"
  /**
   * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
   */
  private val day = 24 * 60 * 60 * 1000L

  /**
   * The first "installation-N" whose |hashCode| mod 100 falls below 20, matching the fifth of ids
   * named in the test. otherId is the first one at 20 or above. String.hashCode is fixed, so both
   * searches always find the same ids.
   */
  private val targetedId = installationId { it < 20 }
  private val otherId = installationId { it >= 20 }

  private fun installationId(bucket: (Int) -> Boolean): String =
    generateSequence(0) { it + 1 }.map { "installation-$it" }.first { bucket(abs(it.hashCode()) % 100) }

  private var eventsBefore = 0

  /**
   * Keeps only this test's events from the promotion group, as bare event ids.
   */
  private fun loggedEvents(): List<String> =
    EventLogGroup.events.drop(eventsBefore).filter { it.groupId == "llm.jupyter.promotion" }.map { it.eventId }

  @BeforeEach
  @AfterEach
  fun reset() {
    listOf("llm.jupyter.promotion.first.shown", "llm.jupyter.promotion.expired", "llm.jupyter.promote.button.clicked",
           "llm.jupyter.promotion.aia.plugin.installed", timestampKey).forEach { properties.unsetValue(it) }
    LLMJupyterPromotionUtils.isEnterpriseUser = null
    Registry.get("llm.jupyter.promotion.always.on").resetToDefault()
    eventsBefore = EventLogGroup.events.size
    edt { openPopups().forEach { it.dispose() } }
  }

  @Test
  fun `a fifth of installations by id hash, after the licence check, get the offer once until clicked`() {
    PermanentInstallationID.setForTests(otherId)
    // An id outside the bucket is refused before any licence query, so the cached answer stays
    // null.
    assertFalse(LLMJupyterPromotionUtils.checkIsPromotionEnabled(event))
    assertNull(LLMJupyterPromotionUtils.isEnterpriseUser)

    PermanentInstallationID.setForTests(targetedId)
    // The licence check runs in the background first; its stand-in answers "not enterprise".
    assertFalse(LLMJupyterPromotionUtils.checkIsPromotionEnabled(event))
    // waitFor only needs a non-null value, so the background check answering false ends the wait.
    assertEquals(false, waitFor { LLMJupyterPromotionUtils.isEnterpriseUser })
    assertEquals(0L, properties.getLong(timestampKey, 0))
    // Once the licence answer is known, the next check enables the offer and stores the first-show
    // timestamp.
    assertTrue(LLMJupyterPromotionUtils.checkIsPromotionEnabled(event))
    assertTrue(properties.getLong(timestampKey, 0) > 0)

    // Opening the promotion counts as a click, so the offer is not made again. The log shows
    // first.shown followed by clicked.
    assertTrue(edt { LLMJupyterPromotionUtils.openPromotionIfNecessary(event) })
    assertEquals(1, openPopups().size)
    assertFalse(LLMJupyterPromotionUtils.checkIsPromotionEnabled(event))
    assertEquals(listOf("first.shown", "clicked"), loggedEvents())
  }

  @Test
  fun `the offer expires 14 days after it was first shown, for good`() {
    PermanentInstallationID.setForTests(targetedId)
    LLMJupyterPromotionUtils.isEnterpriseUser = false
    properties.setValue("llm.jupyter.promotion.first.shown", true)
    // Thirteen days ago is inside the 14-day window. Fifteen days ago is outside it and logs
    // expired.without.click.
    properties.setValue(timestampKey, (System.currentTimeMillis() - 13 * day).toString())
    assertTrue(LLMJupyterPromotionUtils.checkIsPromotionEnabled(event))

    properties.setValue(timestampKey, (System.currentTimeMillis() - 15 * day).toString())
    assertFalse(LLMJupyterPromotionUtils.checkIsPromotionEnabled(event))
    assertEquals(listOf("expired.without.click"), loggedEvents())
    // A fresh timestamp does not bring the offer back, because expiry is kept separately from the
    // timestamp.
    properties.setValue(timestampKey, System.currentTimeMillis().toString())
    assertFalse(LLMJupyterPromotionUtils.checkIsPromotionEnabled(event))
    assertFalse(edt { LLMJupyterPromotionUtils.openPromotionIfNecessary(event) })
    assertTrue(openPopups().isEmpty())
  }

  @Test
  fun `the registry override skips targeting and the licence check, which otherwise keeps enterprise users out`() {
    PermanentInstallationID.setForTests(targetedId)
    LLMJupyterPromotionUtils.isEnterpriseUser = true
    // An enterprise answer refuses the offer before any timestamp is written.
    assertFalse(LLMJupyterPromotionUtils.checkIsPromotionEnabled(event))
    assertEquals(0L, properties.getLong(timestampKey, 0))

    PermanentInstallationID.setForTests(otherId)
    // With the override on, even an id outside the bucket is enabled, and first.shown is logged.
    Registry.get("llm.jupyter.promotion.always.on").setValue(true)
    assertTrue(LLMJupyterPromotionUtils.checkIsPromotionEnabled(event))
    assertEquals(listOf("first.shown"), loggedEvents())
  }
}
