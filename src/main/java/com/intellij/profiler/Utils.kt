/*
 * Gathers profiler helpers for hex parsing, dump and snapshot file placement, user-facing
 * exception text, navigation from call-stack elements to source, byte-prefix checks and duration
 * formatting. For navigation, navigateToSourceInBackground starts a cancellable
 * background-progress task on the profiler UI scope. Elements the user picks are resolved to a
 * file and offset off the EDT in performNavigate. The editor is then opened on the EDT.
 */
package com.intellij.profiler

import com.intellij.codeInsight.navigation.PsiTargetNavigator
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.io.FileUtil
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.api.ProfilerDumpWriterBase
import com.intellij.profiler.ui.profilerUiScope
import com.intellij.psi.NavigatablePsiElement
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiUtilCore
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.SystemProperties
import java.awt.event.MouseEvent
import java.io.File
import java.nio.file.Path
import java.time.Duration
import javax.swing.JComponent
import kotlin.io.path.exists
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.Nls

/**
 * Created once, on the first dtraceOutputFile call, and shared by every dump written after that.
 */
private val profilerDumpsDir by lazy { FileUtil.createTempDirectory("idea-profiler-dumps", "", false) }

/**
 * The lowercase "0x" prefix is optional, so "0x1f" and "1f" both give 31, while "0X1f" throws
 * NumberFormatException.
 */
fun String.parseHexLong(): Long = (if (startsWith("0x")) drop(2) else this).toLong(16)

/**
 * Same parsing as parseHexLong, but values above Int.MAX_VALUE, such as "ffffffff", throw instead
 * of wrapping.
 */
fun String.parseHexInt(): Int = (if (startsWith("0x")) drop(2) else this).toInt(16)

fun keepTempProfilerFiles(): Boolean = ApplicationManager.getApplication().run { isInternal || isUnitTestMode }

fun dtraceOutputFile(pid: Int): File {
  // The pid goes into the name prefix, so dumps from different processes can be told apart in the
  // shared directory.
  return FileUtil.createTempFile(profilerDumpsDir, "raw-dtrace-$pid", ".dump", true, false)
}

/** Utility to explain why exception occurred e.g. to user */
@NlsSafe
fun Throwable.explain(@Nls prefix: String): String {
  // An empty prefix throws IllegalArgumentException; with prefix "Failed" and an IOException
  // saying "denied", the result is "Failed: java.io.IOException: denied".
  require(prefix.isNotEmpty())
  with(StringBuilder()) {
    append(prefix)
    append(": ") // NON-NLS
    append(this@explain.javaClass.canonicalName)
    if (message != null) {
      append(": " + message) // NON-NLS
    }
    return toString()
  }
}

fun createSnapshotFile(name: String, timestamp: Long, type: String, ext: String): SnapshotFile {
  // A null or blank configured folder falls back to the default snapshot folder.
  val folder = CommonProfilerUISettings.getInstance().state.snapshotOptions.takeIf { !it.folder.isNullOrBlank() }?.folder?.let {
    Path.of(it)
  } ?: getDefaultSnapshotFolder()
  var isTemp = false
  val resultFile = if (folder.exists()) {
    // The no-op writer exists only to reuse the dump file name that ProfilerDumpWriterBase derives
    // from the name and timestamp.
    val dumpFileNameBase = object : ProfilerDumpWriterBase(name, timestamp, null) {
      override fun writeDump(outputFile: File, indicator: ProgressIndicator) = Unit
    }.dumpFileName
    // In unit-test mode, files in the real folder are still marked temporary.
    isTemp = ApplicationManager.getApplication().isUnitTestMode
    // Picks the next free numbered variant of the sanitized name in that folder, so existing
    // snapshots are not overwritten.
    FileUtil.findSequentNonexistentFile(folder.toFile(), FileUtil.sanitizeFileName(dumpFileNameBase), ext)
  }
  else {
    // When the folder is missing, the snapshot becomes a temp file whose prefix is the type, not
    // the name.
    isTemp = true
    FileUtil.createTempFile(type, ".$ext", false)
  }
  return SnapshotFile(resultFile, isTemp)
}

fun getDefaultSnapshotFolder(): Path {
  // The snapshots.path system property wins over the IdeaSnapshots folder in the user's home.
  return System.getProperty("snapshots.path")?.let(Path::of) ?: Path.of(SystemProperties.getUserHome(), "IdeaSnapshots")
}

fun navigateToSourceWithSingleClick(project: Project, element: BaseCallStackElement,
                                    component: JComponent, event: MouseEvent? = null) {

  // The popup is anchored at the click's screen point, or at the component's centre when there is
  // no event.
  navigateToSourceInBackground(
    project,
    element,
    event?.locationOnScreen?.let { RelativePoint.fromScreen(it) ?: RelativePoint.getCenterOf(component) }
    ?: RelativePoint.getCenterOf(component),
    showWarnings = false,
    openInPreviewTab = true
  )
}

private suspend fun performNavigate(project: Project, element: NavigatablePsiElement, preview: Boolean = false) {
  withContext(Dispatchers.Default) {
    // promote from psi to the real implementation
    val file = readAction {
      // Returns without navigating if there is no valid navigation element or it has no virtual
      // file.
      element.navigationElement?.takeIf(PsiElement::isValid)?.let(PsiUtilCore::getVirtualFile)
    } ?: return@withContext
    val offset = readAction { element.navigationElement.textOffset }

    // Opening the editor has to happen on the EDT, after the reads above.
    withContext(Dispatchers.EDT, OpenFileAtOffset(project, file, offset, preview))
  }
}

suspend fun navigateInEditor(project: Project, descriptor: OpenFileDescriptor): Unit = withContext(Dispatchers.EDT) {
  runReadAction {
    descriptor.navigateInEditor(project, false)
  }
}

fun navigateToSourceInBackground(project: Project,
                                 element: BaseCallStackElement,
                                 popupPoint: RelativePoint,
                                 onDumb: suspend () -> Unit = {},
                                 showWarnings: Boolean = true,
                                 openInPreviewTab: Boolean = false,
                                 doNavigate: suspend (NavigatablePsiElement) -> Unit = {
                                   performNavigate(project, it, openInPreviewTab)
                                 }) {

  // Returns at once; lookup and navigation run later in the coroutine.
  project.profilerUiScope().launch {
    withBackgroundProgress(project,
                           profilerMessage("ui.action.navigate"),
                           cancellable = true,
                           FindAndNavigateToSource(project, onDumb, element, showWarnings, popupPoint, doNavigate))
  }
}

internal fun navigateOrCreatePopup(
  navigatables: Array<NavigatablePsiElement>,
  popupPoint: RelativePoint, doNavigate: suspend (NavigatablePsiElement) -> Unit) {

  // An empty array does nothing.
  val project = navigatables.firstOrNull()?.project ?: return
  PsiTargetNavigator(navigatables).navigate(popupPoint, profilerMessage("profiler.selectOverload"), project) { navigatable ->
    navigatable.isValid.also {
      if (it) {
        project.profilerUiScope().launch(block = NavigateToPickedSource(doNavigate, navigatable))
      }
    }
  }
}

fun isPrefixTo(magic: ByteArray, array: ByteArray): Boolean {
  // A longer magic can never be a prefix, and an empty magic is a prefix of any array.
  if (magic.size > array.size)
    return false
  for (i in magic.indices) {
    if (magic[i] != array[i])
      return false
  }
  return true
}

fun durationToCompactString(duration: Duration): String {
  val hours = duration.toHours()
  val minutes = duration.toMinutesPart()
  val seconds = duration.toSecondsPart()
  // 75 seconds gives "01:15" and 3725 seconds gives "01:02:05"; hours are total hours, so 26 hours
  // shows as "26:…".
  return if (hours == 0L)
    "%02d:%02d".format(minutes, seconds)
  else
    "%02d:%02d:%02d".format(hours, minutes, seconds)
}
