// Stand-in for the host platform's list of notification display ids a plugin declares.
package com.intellij.notification.impl

interface NotificationIdsHolder {
  fun getNotificationIds(): List<String>
}
