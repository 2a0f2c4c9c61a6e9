/*
 * Wraps one opened profiler dump as a closable tool-window tab. Construction builds the dump's UI
 * through topLevelComponent, installs it as the tab content, marks the descriptor opened and tells
 * PerformanceHintsManager the dump was opened. dispose undoes this by releasing the descriptor and
 * reporting the close. The tab's time comes from the dump file's modification time. Its snapshot
 * file comes from the descriptor or, if there is none, from fileName.
 */
package com.intellij.profiler

import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.openapi.wm.ToolWindow
import com.intellij.profiler.api.ProfilerData
import com.intellij.profiler.api.ProfilerDumpDescriptor
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import javax.swing.JComponent

class ProfilerDumpPanel(
  private val project: Project,
  dump: ProfilerData,
  @NlsContexts.TabTitle override val tabName: String,
  helpId: String?,
  private val dumpDescriptor: ProfilerDumpDescriptor? = null,
  internal val fileName: String?
) : AbstractProfilerToolWindowPanel(), Disposable {
  /**
   * Built on first access, which is the setContent call in init; the dump receives this panel
   * along with the project.
   */
  val topLevelComponent: JComponent by lazy {
    dump.createTopLevelComponent(project, this)
  }

  /**
   * content is initialized before init runs, so init can set its helpId.
   */
  override val content: Content = ContentFactory.getInstance().createContent(this, tabName, true).apply {
    isCloseable = true
    putUserData(ToolWindow.SHOW_CONTENT_ICON, true)
    icon = AllIcons.Actions.MenuOpen
  }

  /**
   * Is -1 when there is no descriptor or the descriptor has no file; Files.readAttributes throws
   * IOException if the file cannot be read.
   */
  override val time: Long = dumpDescriptor?.file?.toPath()?.let { path ->
    val attrs = Files.readAttributes(path, BasicFileAttributes::class.java)
    attrs.lastModifiedTime().toMillis()
  } ?: -1

  init {
    if (helpId != null) {
      content.helpId = helpId
    }
    setContent(topLevelComponent)
    dumpDescriptor?.markOpened()

    val perfHintsManager = PerformanceHintsManager.getInstance(project)
    perfHintsManager.onProfilerDumpOpen(dump, this)
  }

  /**
   * Extension without the dot, for example "trace.jfr" gives "jfr"; null when fileName is null.
   */
  val fileExtension: String?
    get() = fileName?.let { FileUtilRt.getExtension(it) }

  /**
   * Prefers the descriptor's file and falls back to a File built from fileName; null when both are
   * absent.
   */
  override val snapshotFile: File?
    get() = dumpDescriptor?.file ?: fileName?.let { File(it) }

  /**
   * Calls release, which pairs with markOpened in init, after super.dispose, then tells the hints
   * manager the dump was closed.
   */
  override fun dispose() {
    super.dispose()
    dumpDescriptor?.release()

    PerformanceHintsManager.getInstance(project).onProfilerDumpClosed(this)
  }
}
