// Stand-in for the host platform's localization marker annotations.
package com.intellij.openapi.util

object NlsContexts {
  @Retention(AnnotationRetention.SOURCE) annotation class NotificationContent
  @Retention(AnnotationRetention.SOURCE) annotation class TabTitle
  @Retention(AnnotationRetention.SOURCE) annotation class Checkbox
  @Retention(AnnotationRetention.SOURCE) annotation class ColumnName
  @Retention(AnnotationRetention.SOURCE) annotation class NotificationTitle
  @Retention(AnnotationRetention.SOURCE) annotation class DialogTitle
  @Retention(AnnotationRetention.SOURCE) annotation class Tooltip
}

object NlsActions {
  @Retention(AnnotationRetention.SOURCE) annotation class ActionText
}
