// Stand-in for the host platform's action helpers: update, then perform when enabled.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext

object ActionUtil {
  @JvmField val SHOW_TEXT_IN_TOOLBAR: com.intellij.openapi.util.Key<Boolean> = com.intellij.openapi.util.Key.create("SHOW_TEXT_IN_TOOLBAR")
  @JvmField val USE_SMALL_FONT_IN_TOOLBAR: com.intellij.openapi.util.Key<Boolean> = com.intellij.openapi.util.Key.create("USE_SMALL_FONT_IN_TOOLBAR")
  @JvmField val TOOLTIP_TEXT: com.intellij.openapi.util.Key<String> = com.intellij.openapi.util.Key.create("TOOLTIP_TEXT")
  @JvmField val HIDE_DROPDOWN_ICON: com.intellij.openapi.util.Key<Boolean> = com.intellij.openapi.util.Key.create("HIDE_DROPDOWN_ICON")
  @JvmField val SECONDARY_TEXT: com.intellij.openapi.util.Key<String> = com.intellij.openapi.util.Key.create("SECONDARY_TEXT")

  /** Updates [action] for [e] and reports whether it is enabled. */
  @JvmStatic
  fun lastUpdateAndCheckDumb(action: AnAction, e: AnActionEvent, visibilityMatters: Boolean): Boolean {
    e.presentation.isEnabledAndVisible = true
    // Dumb mode is never checked here, unlike the host, which disables actions that are not
    // dumb-aware during indexing.
    action.update(e)
    return e.presentation.isEnabled && (!visibilityMatters || e.presentation.isVisible)
  }

  @JvmStatic
  fun performActionDumbAwareWithCallbacks(action: AnAction, e: AnActionEvent) {
    // No AnActionListener is notified here, unlike the host.
    action.actionPerformed(e)
    com.intellij.openapi.actionSystem.ActionToolbar.updateAllShown()
  }

  @JvmStatic
  fun invokeAction(action: AnAction, dataContext: DataContext, place: String, inputEvent: java.awt.event.InputEvent?, onDone: Runnable?) {
    val event = AnActionEvent(dataContext, action.templatePresentation.clone(), place, inputEvent)
    if (lastUpdateAndCheckDumb(action, event, true)) performActionDumbAwareWithCallbacks(action, event)
    onDone?.run()
  }
}
