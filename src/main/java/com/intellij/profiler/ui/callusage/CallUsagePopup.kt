/*
 * Builds the context-menu action group for a selected call usage in the profiler views, and
 * chooses its entries by which component opened it. The actions read the current usage and element
 * from each event's data context through two supplier lambdas, so one group serves whatever is
 * selected when an action runs. The parent call-tree component supplies the focus actions and the
 * renderer used for copied text. Callers create the group with of and then call show, which wraps
 * it in a popup menu at the given point.
 */
package com.intellij.profiler.ui.callusage

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.profiler.actions.DefaultNavigateToSourceAction
import com.intellij.profiler.actions.dataContextBasedCopyFrameAction
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.model.parentsIterable
import com.intellij.profiler.profilerMessage
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector
import com.intellij.profiler.ui.MainCallTreeDataComponent
import com.intellij.profiler.ui.calltree.SELECTED_ELEMENT
import java.awt.Component
import java.awt.datatransfer.StringSelection
import javax.swing.JComponent

class CallUsagePopup private constructor(caller: Component, private val parent : MainCallTreeDataComponent) : DefaultActionGroup() {
    private val usageSupplier = { e: AnActionEvent -> e.getData(SELECTED_CALL_USAGE) }
    private val elementSupplier = { e: AnActionEvent -> e.getData(SELECTED_ELEMENT) }

    init{
        with(DefaultNavigateToSourceAction()){
            // The caller must be a JComponent, since the cast throws otherwise; the navigate
            // shortcut is registered on the caller with the parent.
            registerCustomShortcutSet((caller as JComponent), parent)
            add(this)
        }

        // A focus action for the view that opened the popup is left out, because that view already
        // shows the usage.
        if (caller !is FlameGraphComponent) {
            add(parent.createFocusInFlameChartAction(usageSupplier))
        }

        if (caller !is CallTreeComponent) {
            add(parent.createFocusInCallTreeAction(usageSupplier))
        }

        add(parent.createFocusInMethodsListAction(elementSupplier))

        add(ActionManager.getInstance().getAction("Profiler.OpenTreesInNewTabGroup"))
        // Tree transformations are offered only when opened from the call tree.
        if (caller is CallTreeComponent) {
            add(ActionManager.getInstance().getAction("Profiler.TransformMainTreeGroup"))
        }

        add(dataContextBasedCopyFrameAction)

        val actionText = profilerMessage("action.copy.stack.text")
        val actionDescription = profilerMessage("action.copy.stack.description")
        add(object : DumbAwareAction(actionText, actionDescription, null) {
            override fun actionPerformed(e: AnActionEvent) {
                ProfilerUsageTriggerCollector.logSnapshotInteraction(
                    ProfilerUsageTriggerCollector.SnapshotActionFusDescriptor.PROFILER_COPY_STACK_TO_FRAME, e)
                // Frames are copied one per line: the selected call first, then its ancestors in
                // parentsIterable order.
                val stack: List<BaseCallStackElement> = getStack(usageSupplier(e)).filterNotNull()

                CopyPasteManager.getInstance().contents = StringSelection(stack.joinToString(separator = "\n") {
                    parent.callStackElementRenderer.getText(it)
                })
            }

            // Puts the node's own call first, then the calls of parentsIterable without its final
            // entry. A null node yields a one-element list holding null.
            fun getStack(node: CallTreeNode<out BaseCallStackElement>?): List<BaseCallStackElement?> {
                return (node?.data?.call).let {
                    listOf(it) + (node?.parentsIterable()?.toList()?.dropLast(1)?.map {
                        it.data?.call
                    } ?: emptyList())
                }
            }

            override fun update(e: AnActionEvent) {
                // Enabled only when every frame has a call, so a missing selection, which gives a
                // list of one null, disables copying.
                e.presentation.isEnabled = getStack(usageSupplier(e)).none { it == null }
            }

            // update reads the data context on a background thread, not the UI thread.
            override fun getActionUpdateThread() = ActionUpdateThread.BGT
        })
    }

    fun show(component: Component, x: Int, y: Int) {
        ActionManager.getInstance().createActionPopupMenu("CallUsage", this)
            .component
            .show(component, x, y)
    }

    companion object {
        fun of(caller: Component, parent: MainCallTreeDataComponent) = CallUsagePopup(caller, parent)
    }
}
