package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.info

import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import javax.swing.JComponent
import javax.swing.JLabel
import kotlinx.coroutines.CoroutineScope

/** Adds built proposal panels to the list; runs on the EDT. */
internal open class AddProposalPanels(
  private val components: List<JComponent>,
  private val list: MLCompletionProposalsList,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Panels are appended after those already present; revalidate makes the layout take in the new
    // children.
    components.forEach(list.itemsPanel::add)
    list.itemsPanel.revalidate()
  }
}

/**
 * This class and the next behave exactly like the base and differ only in type.
 */
internal class AddFilteredProposalPanels(components: List<JComponent>, list: MLCompletionProposalsList) :
  AddProposalPanels(components, list)

internal class AddAnalyzedProposalPanels(components: List<JComponent>, list: MLCompletionProposalsList) :
  AddProposalPanels(components, list)

/** Adds each group of equal proposals as its kept proposal with the ones merged into it. */
internal class AddProposalGroups(
  private val groups: Map<RawMLCompletionProposal, List<RawMLCompletionProposal>>,
  private val list: MLCompletionProposalsList,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    for ((kept, members) in groups) {
      // A group of 3 merged proposals shows "foo <- 3 similar proposals". Groups follow the map's
      // iteration order.
      list.itemsPanel.add(JLabel("${kept.suggestion} <- ${members.size} similar proposals"))
    }
    list.itemsPanel.revalidate()
  }
}
