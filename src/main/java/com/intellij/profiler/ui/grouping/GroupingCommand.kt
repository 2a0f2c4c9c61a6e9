package com.intellij.profiler.ui.grouping

import com.intellij.openapi.command.undo.UndoableAction
import com.intellij.profiler.MainCallTreeNode
import kotlinx.coroutines.CoroutineScope

/** A view that shows the folding of groups of one tree. */
interface GroupingListener {
  /** The root of the tree shown, to match groups against. */
  fun currentRoot(): MainCallTreeNode<*>?

  suspend fun oneGroupFoldingStateChanged(group: FoldingNodesGroup<*>)

  suspend fun manyGroupsFoldingStateChanged(groups: List<FoldingNodesGroup<*>>)
}

/** A change of the folding of groups. */
sealed class GroupingCommand {
  /** Folds an unfolded group, or unfolds a folded one. */
  class Toggle(val group: FoldingNodesGroup<*>) : GroupingCommand()
  /**
   * Its undo unfolds only the groups that were unfolded before it was applied.
   */
  class FoldAll(val groups: List<FoldingNodesGroup<*>>) : GroupingCommand()
  /**
   * Its undo folds only the groups that were folded before it was applied.
   */
  class UnfoldAll(val groups: List<FoldingNodesGroup<*>>) : GroupingCommand()

  /** The command that undoes the last applying of this one. */
  @Volatile internal var undoCommand: GroupingCommand? = null

  /** Sets the folding, and gives back the command that undoes it. */
  internal fun apply(): GroupingCommand = when (this) {
    is Toggle -> also { group.isFolded = !group.isFolded }
    is FoldAll -> UnfoldAll(groups.filter { !it.isFolded }).also { groups.forEach { it.isFolded = true } }
    is UnfoldAll -> FoldAll(groups.filter { it.isFolded }).also { groups.forEach { it.isFolded = false } }
  }
}

/**
 * Tells the listener of a single group's change.
 */
internal suspend fun updateGroupingListener(listener: GroupingListener, group: FoldingNodesGroup<*>) = listener.oneGroupFoldingStateChanged(group)

internal suspend fun updateGroupingListenerForGroups(listener: GroupingListener, groups: List<FoldingNodesGroup<*>>) =
  listener.manyGroupsFoldingStateChanged(groups)

/** The job that applies [command] and tells the views of [controller]. */
internal fun executeJob(command: GroupingCommand, controller: GroupingController): suspend CoroutineScope.() -> Unit = {
  command.undoCommand = command.apply()
  when (command) {
    is GroupingCommand.Toggle -> controller.groupFoldingStateChanged(command.group)
    is GroupingCommand.FoldAll -> controller.groupsFoldingStateChanged(command.groups)
    is GroupingCommand.UnfoldAll -> controller.groupsFoldingStateChanged(command.groups)
  }
}

/** Undoes [command] through [controller], and redoes it. */
internal fun executeUndoAction(controller: GroupingController, command: GroupingCommand): UndoableAction = object : UndoableAction {
  // Without an undoCommand (never applied), a Toggle is undone by itself and FoldAll or UnfoldAll
  // by its opposite over all its groups.
  private fun reverse(): GroupingCommand = command.undoCommand ?: when (command) {
    is GroupingCommand.Toggle -> command
    is GroupingCommand.FoldAll -> GroupingCommand.UnfoldAll(command.groups)
    is GroupingCommand.UnfoldAll -> GroupingCommand.FoldAll(command.groups)
  }

  // Undo applies the reverse as a new command through the controller.
  override fun undo() = controller.execute(reverse())
  // Redo applies the same command again.
  override fun redo() = controller.execute(command)
}
