// The host stand-in's launcher: one window that opens every registered tool window and settings page and runs every action.
package com.intellij.launcher

import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.SimpleDataContext
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.FileDropManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.vfs.LocalFileSystem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.GraphicsEnvironment
import java.nio.file.Path
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTabbedPane
import javax.swing.JTextField
import javax.swing.SwingUtilities

/**
 * Usage: `[--project DIR] [--list] [--toolwindow ID] [--settings ID] [--file F] [--action ID] [--save] [--example NAME ...]`.
 * `--example shared-index-download` takes the options that [SharedIndexDownloadExample] names.
 * Without a display the chosen entries are opened or run, their results printed, and the launcher exits.
 */
fun main(args: Array<String>) {
  val options = args.toList().windowed(2, 1, true).filter { it[0].startsWith("--") }.associate { it[0] to it.getOrNull(1) }
  val project = Host.openProject(Path.of(options["--project"] ?: ".").toAbsolutePath())
  val file = options["--file"]?.let { LocalFileSystem.getInstance().findFileByNioFile(Path.of(it).toAbsolutePath()) ?: error("No file $it") }
  file?.let { FileEditorManager.getInstance(project).openFile(it, true) }
  val actionIds = ActionManager.getInstance().getActionIdList("")
  val toolWindowIds = project.getService(com.intellij.openapi.wm.ToolWindowManager::class.java)!!.toolWindowIds.toList()
  val settings = Host.configurableEntries()

  if ("--list" in options) {
    println("Tool windows: $toolWindowIds\nSettings: ${settings.keys}\nActions: $actionIds")
  }
  if (GraphicsEnvironment.isHeadless()) {
    Host.application.messageBus.connect().subscribe(Notifications.TOPIC, object : Notifications {
      override fun notify(notification: Notification) = println("Notification: ${notification.title} ${notification.content}")
    })
    val toolWindow = options["--toolwindow"]?.let { Host.toolWindow(project, it) }
    options["--settings"]?.let { id -> println("Settings $id: ${Host.configurable(project, id).also { it.createComponent(); it.reset() }.getDisplayName()}") }
    options["--action"]?.let { id ->
      SwingUtilities.invokeAndWait { println("Action $id: enabled=${Host.runAction(id, Host.dataContext(project, file)).presentation.isEnabled}") }
    }
    kotlinx.coroutines.runBlocking { kotlinx.coroutines.withTimeoutOrNull(60_000) { Host.pendingWork.forEach { it.join() } } }
    toolWindow?.let { SwingUtilities.invokeAndWait { println("Tool window ${it.id}: ${it.contentManager.contents.map { c -> c.displayName }}") } }
    if ("--save" in options) FileEditorManager.getInstance(project).saveAll()
    if (options["--example"] == "shared-index-download") SharedIndexDownloadExample.run(project, options)
    Host.application.dispose()
    kotlin.system.exitProcess(0)
  }
  SwingUtilities.invokeLater {
    LauncherWindow(project, toolWindowIds, settings.keys.toList(), actionIds, file).open(options)
    if (options["--example"] == "shared-index-download") Host.application.executeOnPooledThread { SharedIndexDownloadExample.run(project, options) }
  }
}

private class LauncherWindow(
  private val project: HostProject,
  private val toolWindowIds: List<String>,
  private val settingsIds: List<String>,
  private val actionIds: List<String>,
  initialFile: com.intellij.openapi.vfs.VirtualFile?,
) {
  private val frame = JFrame("Host - ${project.name}")
  private val content = JTabbedPane()
  private val fileField = JTextField(initialFile?.path.orEmpty(), 40)
  private val notificationModel = DefaultListModel<Notification>()
  private val editorTabs = HashMap<com.intellij.openapi.vfs.VirtualFile, java.awt.Component>()

  fun open(options: Map<String, String?>) {
    val lists = JTabbedPane()
    lists.addTab("Tool windows", list(toolWindowIds) { openToolWindow(it) })
    lists.addTab("Settings", list(settingsIds) { openSettings(it) })
    lists.addTab("Actions", list(actionIds) { runAction(it) })
    val notificationList = JList(notificationModel)
    notificationList.cellRenderer = javax.swing.ListCellRenderer { _, n, _, selected, _ ->
      JLabel("<html><b>${n.title}</b> ${n.content}</html>").apply { isOpaque = selected }
    }
    notificationList.addMouseListener(doubleClick { notificationList.selectedValue?.let { showNotification(it) } })
    lists.addTab("Notifications", JScrollPane(notificationList))
    Host.notifications.forEach { notificationModel.addElement(it) }
    Host.application.messageBus.connect().subscribe(Notifications.TOPIC, object : Notifications {
      override fun notify(notification: Notification) = SwingUtilities.invokeLater { notificationModel.addElement(notification) }
    })
    project.messageBus.connect().subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
      override fun fileOpened(source: FileEditorManager, file: com.intellij.openapi.vfs.VirtualFile) = SwingUtilities.invokeLater { openEditor(file) }
    })

    // The field takes what width the label and the buttons leave, so the buttons stay whole in a narrow window.
    val filePanel = JPanel(BorderLayout(5, 0)).apply { border = javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5) }
    val buttons = JPanel(FlowLayout(FlowLayout.LEFT, 5, 0))
    filePanel.add(JLabel("File for actions:"), BorderLayout.WEST)
    filePanel.add(fileField, BorderLayout.CENTER)
    filePanel.add(buttons, BorderLayout.EAST)
    buttons.add(JButton("Choose...").apply {
      addActionListener {
        val chooser = JFileChooser(project.basePath)
        if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
          fileField.text = chooser.selectedFile.path
          pickedFile()?.let { openEditor(it) }
        }
      }
    })
    buttons.add(JButton("Open in editor").apply {
      addActionListener { pickedFile()?.let { openEditor(it) } ?: JOptionPane.showMessageDialog(frame, "No such file: ${fileField.text}") }
    })
    buttons.add(JButton("Save all").apply { addActionListener { guarded("Save") { FileEditorManager.getInstance(project).saveAll() } } })

    frame.contentPane.add(JSplitPane(JSplitPane.HORIZONTAL_SPLIT, lists, content).apply { dividerLocation = 360 }, BorderLayout.CENTER)
    frame.contentPane.add(filePanel, BorderLayout.SOUTH)
    frame.defaultCloseOperation = JFrame.EXIT_ON_CLOSE
    frame.setSize(1100, 750)
    frame.setLocationRelativeTo(null)
    frame.isVisible = true
    pickedFile()?.let { openEditor(it) }
    options["--toolwindow"]?.let { openToolWindow(it) }
    options["--settings"]?.let { openSettings(it) }
    options["--action"]?.let { runAction(it) }
  }

  private fun list(ids: List<String>, open: (String) -> Unit): JPanel {
    val list = JList(ids.toTypedArray())
    val panel = JPanel(BorderLayout())
    panel.add(JScrollPane(list), BorderLayout.CENTER)
    panel.add(JButton("Open / Run").apply { addActionListener { list.selectedValue?.let(open) } }, BorderLayout.SOUTH)
    list.addMouseListener(doubleClick { list.selectedValue?.let(open) })
    return panel
  }

  private fun doubleClick(action: () -> Unit) = object : java.awt.event.MouseAdapter() {
    override fun mouseClicked(e: java.awt.event.MouseEvent) {
      if (e.clickCount == 2) action()
    }
  }

  private fun show(title: String, component: java.awt.Component) {
    content.addTab(title, component)
    content.selectedComponent = component
  }

  private fun guarded(what: String, block: () -> Unit) = try {
    block()
  }
  catch (e: Exception) {
    e.printStackTrace()
    JOptionPane.showMessageDialog(frame, "$what failed: $e", "Host", JOptionPane.ERROR_MESSAGE)
  }

  private fun openToolWindow(id: String) = guarded("Tool window $id") { show(id, Host.toolWindow(project, id).component) }

  private fun openSettings(id: String) = guarded("Settings $id") {
    val configurable: Configurable = Host.configurable(project, id)
    val page = JPanel(BorderLayout())
    val component = configurable.createComponent()
    // At the top at its own height, as the host's settings page shows it, not stretched to the scroll pane.
    page.add(JScrollPane(JPanel(BorderLayout()).apply { add(component, BorderLayout.NORTH) }), BorderLayout.CENTER)
    configurable.reset()
    val buttons = JPanel(FlowLayout(FlowLayout.RIGHT))
    val error = JLabel().apply { foreground = java.awt.Color.RED }
    buttons.add(error)
    buttons.add(JButton("Reset").apply { addActionListener { configurable.reset(); error.text = "" } })
    // The fields' errors and a ConfigurationException from apply are shown on the page, as the host does.
    buttons.add(JButton("Apply").apply {
      addActionListener {
        guarded("Apply") {
          try {
            (component as? DialogPanel)?.validateAll()?.firstOrNull()?.let { throw ConfigurationException(it) }
            // Apply runs whether or not isModified is true, and disposeUIResources is never
            // called. The platform's settings dialog enables Apply only for a modified page and
            // disposes the page's UI when the dialog closes.
            configurable.apply()
            project.application.saveSettings()
            error.text = ""
          }
          catch (e: ConfigurationException) {
            error.text = listOfNotNull(e.title, e.message).joinToString(": ")
          }
        }
      }
    })
    page.add(buttons, BorderLayout.SOUTH)
    show(configurable.getDisplayName(), page)
  }

  private fun pickedFile() = fileField.text.takeIf { it.isNotBlank() }?.let { LocalFileSystem.getInstance().findFileByNioFile(Path.of(it)) }

  /** Shows [file] in its editor, or selects its tab; files dropped on the editor go to the host's file drop handlers. */
  private fun openEditor(file: com.intellij.openapi.vfs.VirtualFile) = guarded("Editor ${file.name}") {
    FileEditorManager.getInstance(project).openFile(file, true)
    editorTabs[file]?.let { content.selectedComponent = it; return@guarded }
    val editor = FileEditorManager.getInstance(project).getEditor(file)
      ?: return@guarded JOptionPane.showMessageDialog(frame, "No editor for ${file.path}")
    editor.contentComponent.dropTarget = java.awt.dnd.DropTarget(editor.contentComponent, object : java.awt.dnd.DropTargetAdapter() {
      override fun drop(e: java.awt.dnd.DropTargetDropEvent) {
        e.acceptDrop(java.awt.dnd.DnDConstants.ACTION_COPY)
        @Suppress("UNCHECKED_CAST")
        val files = e.transferable.getTransferData(java.awt.datatransfer.DataFlavor.javaFileListFlavor) as List<java.io.File>
        project.coroutineScope.launch(Dispatchers.EDT) { project.service<FileDropManager>().drop(editor, files) }
        e.dropComplete(true)
      }
    })
    val tab = UiDataProvider.wrapComponent(JScrollPane(editor.contentComponent)) { sink ->
      sink[CommonDataKeys.PROJECT] = project
      sink[CommonDataKeys.EDITOR] = editor
      sink[CommonDataKeys.VIRTUAL_FILE] = file
    }
    show(file.name, tab.also { editorTabs[file] = it })
  }

  private fun runAction(id: String) = guarded("Action $id") {
    val file = pickedFile()
    val context = SimpleDataContext.builder(Host.dataContext(project, file)).add(PlatformDataKeys.CONTEXT_COMPONENT, content).build()
    val event = Host.runAction(id, context)
    if (!event.presentation.isEnabled) JOptionPane.showMessageDialog(frame, "$id is not available here")
  }

  private fun showNotification(notification: Notification) {
    val panel = JPanel(FlowLayout(FlowLayout.LEFT))
    panel.add(JLabel("<html><b>${notification.title}</b><br>${notification.content}</html>"))
    for (action in notification.actions) {
      panel.add(JButton(action.templatePresentation.text).apply {
        addActionListener {
          guarded("Notification action") {
            val context = SimpleDataContext.builder(Host.dataContext(project, null)).add(Notification.KEY, notification).build()
            action.actionPerformed(AnActionEvent(context, action.templatePresentation.clone(), ActionPlaces.NOTIFICATION))
          }
        }
      })
    }
    show(notification.title.ifEmpty { "Notification" }, panel)
  }
}
