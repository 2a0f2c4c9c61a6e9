package com.intellij.profiler

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.psi.NavigatablePsiElement
import com.intellij.ui.awt.RelativePoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Opens [file] at [offset] in an editor; the host here has no preview tab, so [preview] opens a regular one. */
internal class OpenFileAtOffset(
  private val project: Project,
  private val file: VirtualFile,
  private val offset: Int,
  @Suppress("unused") private val preview: Boolean,
) : suspend (CoroutineScope) -> Unit {
  /**
   * The scope is not used, and [preview] has no effect.
   */
  override suspend fun invoke(scope: CoroutineScope) = navigateInEditor(project, OpenFileDescriptor(project, file, offset))
}

/**
 * Finds the sources of [element] and goes to the one found, or offers the choice among several at [popupPoint]; with
 * none found, [showWarnings] tells the user. This host never indexes in the background, so [onDumb] is not needed.
 */
internal class FindAndNavigateToSource(
  private val project: Project,
  @Suppress("unused") private val onDumb: suspend () -> Unit,
  private val element: BaseCallStackElement,
  private val showWarnings: Boolean,
  private val popupPoint: RelativePoint,
  private val doNavigate: suspend (NavigatablePsiElement) -> Unit,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Finding sources reads PSI, so it runs in a read action.
    val targets = readAction { element.navigatables(project) }
    if (targets.isEmpty()) {
      if (showWarnings) {
        ProfilerToolWindowManager.getInstance(project).showWarningBalloon(profilerMessage("ui.action.navigate.not.found", element.fullName()))
      }
      // With no target nothing is navigated, whether or not a warning was shown.
      return
    }
    // Navigating or showing the choice popup touches Swing, so it runs on the EDT.
    withContext(Dispatchers.EDT) { navigateOrCreatePopup(targets, popupPoint, doNavigate) }
  }
}

/** Goes to the source the user picked. */
internal class NavigateToPickedSource(
  private val doNavigate: suspend (NavigatablePsiElement) -> Unit,
  private val navigatable: NavigatablePsiElement,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) = doNavigate(navigatable)
}
