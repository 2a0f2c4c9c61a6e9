/*
 * Shows a non-modal dialog charting CPU and memory for the current process. Its header holds a
 * link labelled with a process id, which opens a popup of attachable JVMs, and a checkbox that
 * switches the panel between all values and a 60-second window. The panel is tied to the dialog's
 * disposable, so closing the dialog disposes it.
 */
package com.intellij.profiler.api.monitor

import com.intellij.execution.process.OSProcessUtil
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.JBPopupMenu
import com.intellij.openapi.util.Disposer
import com.intellij.profiler.profilerMessage
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.panels.HorizontalLayout
import com.intellij.util.ui.JBUI
import com.sun.tools.attach.VirtualMachine

import java.awt.Dimension

import javax.swing.Action
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingConstants

class CpuAndMemoryDialog : DialogWrapper(false) {
    lateinit var centralPanel: CpuAndMemoryPanel
    lateinit var process: ActionLink

    init {
        title = profilerMessage("cpumemory.action")
        isModal = false
        // DialogWrapper.init() builds the UI through createCenterPanel, which assigns both
        // lateinit fields, so neither may be read before this call.
        init()
        setOKButtonText(profilerMessage("cpumemory.close"))
    }

    override fun createCenterPanel(): JComponent {
        centralPanel = CpuAndMemoryPanel(OSProcessUtil.getCurrentProcessId()).also {
            it.preferredSize = Dimension(640, 480)
            // The panel is disposed together with the dialog.
            Disposer.register(disposable, it)
            it.start()
        }
        centralPanel.border = JBUI.Borders.empty(0, 10, 10, 10)
        process = ActionLink(ProcessHandle.current().pid().toString()) {
            // The VM list is read on a pooled thread, and the popup is built back on the event
            // thread through invokeLater.
            ApplicationManager.getApplication().executeOnPooledThread {
                // Ids are compared as integers, so "12" comes before "100", the reverse of string
                // order.
                val vms = VirtualMachine.list().sortedBy { it.id().toInt() }
                ApplicationManager.getApplication().invokeLater {
                    val dag = DefaultActionGroup()
                    // Adds one action per JVM, named by the panel's display name for that
                    // descriptor.
                    for (descriptor in vms) dag.addAction(SwitchToJvmAction(centralPanel.getDisplayName(descriptor), descriptor, this))
                    JBPopupMenu.showBelow(it.source as ActionLink, "CpuMemoryProcessChooser", dag)
                }
            }
        }
        process.icon = AllIcons.General.ArrowDown
        process.horizontalTextPosition = SwingConstants.LEFT
        centralPanel.addToTop(JPanel(HorizontalLayout(0)).apply {
            border = JBUI.Borders.emptyBottom(10)
            add(process, HorizontalLayout.LEFT)
            add(JBCheckBox(profilerMessage("cpumemory.all.values")).apply {
                addActionListener {
                    // -1 selects all values, which TimeGridLinePainter also checks for; unticking
                    // restores 60.
                    centralPanel.seconds = if (isSelected) -1 else 60
                }
            }, HorizontalLayout.RIGHT)
        })
        centralPanel.start()
        return centralPanel
    }

    /**
     * Offers only the OK action, relabelled as the close button in init.
     */
    override fun createActions(): Array<Action> = arrayOf(okAction)
}
