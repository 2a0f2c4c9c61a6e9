package com.intellij.profiler.ui

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.profilerMessage
import com.intellij.profiler.ui.callusage.SELECTED_CALL_USAGE

/** Opens, in a new tab, what one of the model's transformations makes of the node picked in a view. */
abstract class TransformTreeAction : DumbAwareAction() {
  protected abstract fun open(manager: ProfilerTabsManager, node: CallTreeNode<BaseCallStackElement>, call: BaseCallStackElement)

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = e.getData(SELECTED_CALL_USAGE)?.data != null && e.getData(ProfilerTabsManager.KEY) != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val node = e.getData(SELECTED_CALL_USAGE) ?: return
    val call = node.data?.call ?: return
    open(e.getData(ProfilerTabsManager.KEY) ?: return, node, call)
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

  protected fun ProfilerTabsManager.title(key: String, call: BaseCallStackElement): String =
    profilerMessage(key, callStackElementRenderer.getText(call))
}

class FocusOnSubTreeAction : TransformTreeAction() {
  override fun open(manager: ProfilerTabsManager, node: CallTreeNode<BaseCallStackElement>, call: BaseCallStackElement) =
    addFocusOnSubTreeTab(manager, node, false)
}

class FocusOnCallAction : TransformTreeAction() {
  override fun open(manager: ProfilerTabsManager, node: CallTreeNode<BaseCallStackElement>, call: BaseCallStackElement) =
    addTransformedTreeTab(manager, node, false, manager.title("ui.tab.focus.call", call)) { focusOnCall(call) }
}

class ExcludeSubTreeAction : TransformTreeAction() {
  override fun open(manager: ProfilerTabsManager, node: CallTreeNode<BaseCallStackElement>, call: BaseCallStackElement) =
    addTransformedTreeTab(manager, node, false, manager.title("ui.tab.exclude.subtree", call)) { excludeSubTree(node) }
}

class ExcludeCallAction : TransformTreeAction() {
  override fun open(manager: ProfilerTabsManager, node: CallTreeNode<BaseCallStackElement>, call: BaseCallStackElement) =
    addTransformedTreeTab(manager, node, false, manager.title("ui.tab.exclude.call", call)) { excludeCall(call) }
}
