/*
 * Declares the notification IDs for table loading errors and hands all three to the platform
 * through NotificationIdsHolder.
 */
package com.intellij.scientific.tables.statistics

import com.intellij.notification.impl.NotificationIdsHolder

class DSTableLoadingErrorIdsHolder : NotificationIdsHolder {
  companion object {
    const val LOADING_CANCELLED = "loading.cancelled"
    const val EXCEPTION_RAISED = "exception.raised"
    const val TABLE_DATA_EXCEPTION_RAISED = "table.data.exception.raised"
  }

  override fun getNotificationIds(): List<String> {
    // A new constant above is returned to the platform only once it is also added to this list.
    return listOf(LOADING_CANCELLED, EXCEPTION_RAISED, TABLE_DATA_EXCEPTION_RAISED)
  }
}
