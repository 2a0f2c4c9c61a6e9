/*
 * Provides a speed-search bar for a component: keys typed on the component open the bar and are
 * forwarded into a search field, and each edit of the field restarts a coroutine search over the
 * elements a subclass exposes through a cyclic buffer. A search counts the matches, stores the
 * first as the current result in searchResult and hands it to selectElement. The previous and next
 * actions, also bound to Up and Down in the field, walk the buffer with wrap-around from the
 * current match's index and advance the match counter shown as "n/total" by the status label.
 * Every job first joins the job launched before it, so searches and navigation steps run one after
 * another in the order they were requested. Subclasses supply elementsBuffer and selectElement and
 * may override how elements are matched and turned into text.
 */
package com.intellij.profiler.ui.flamegraph

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.progress.checkCanceled
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.platform.util.coroutines.childScope
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.profilerMessage
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector
import com.intellij.profiler.ui.profilerUiScope
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.SearchTextField
import com.intellij.ui.SpeedSearchComparator
import com.intellij.ui.components.panels.NonOpaquePanel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.NamedColorUtil
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.components.BorderLayoutPanel
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Graphics
import java.awt.Insets
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.KeyEvent
import java.awt.event.KeyListener
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.KeyStroke
import javax.swing.SwingConstants
import javax.swing.border.Border
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

abstract class SearchToolbar<T>(
  @JvmField
  internal val project: Project,
  val component: JComponent
) : NonOpaquePanel(BorderLayout()) {
  private val searchTextField = SearchTextField()

  private val allowedNotReallyTypedKeys = intArrayOf(KeyEvent.VK_BACK_SPACE)

  /**
   * A new comparator is built on every read, so isMatchingElement creates one for each element it
   * checks.
   */
  protected val comparator: SpeedSearchComparator
    get() = SpeedSearchComparator(false)

  /**
   * The job launched most recently, for either a search or a navigation step; the next launch
   * joins it before doing its own work.
   */
  private var currentSearchJob: Job? = null

  /**
   * Child of the profiler UI scope, so cancelling that parent scope also cancels search jobs
   * launched here.
   */
  private val searchScope: CoroutineScope = profilerUiScope(project).childScope("Search Toolbar")

  private var searchRunning: Boolean = false

  /**
   * Null when the query is empty, when nothing matches, and from a restart in requestUpdate until
   * the new search finishes.
   */
  internal var searchResult: SearchResult<T>? = null
    private set

  init {
    initComponents()
    initListeners()
  }

  private fun initComponents() {
    OnePixelSplitter().apply {
      // Gives the search field about 30% of the width and the action bar the rest.
      proportion = 0.3f

      firstComponent = searchTextField

      secondComponent = BorderLayoutPanel().apply {
        val group = DefaultActionGroup()
        createActions().forEach { group.add(it) }
        add(BorderLayout.CENTER,
          ActionManager.getInstance().createActionToolbar("SearchToolbar", group, true).also {
            // Actions on this toolbar take their data context from the searched component, not
            // from the toolbar itself.
            it.targetComponent = this@SearchToolbar.component
          }.component
        )
        add(BorderLayout.EAST, JLabel(null, AllIcons.Actions.Close, SwingConstants.RIGHT).apply {
          border = JBUI.Borders.empty(2)
          addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
              hideToolbar()
            }
          })

          toolTipText = profilerMessage("ui.search.actions.close")
        })
      }

      this@SearchToolbar.add(this)
    }

    // When the field loses focus, focus goes back to the searched component; its focus listener
    // then returns it to the field while this panel has a parent.
    searchTextField.addFocusListener(object : FocusAdapter() {
      override fun focusLost(e: FocusEvent) {
        IdeFocusManager.findInstanceByComponent(searchTextField).requestFocus(this@SearchToolbar.component, true)
      }
    })
    // A border that paints nothing and has zero insets, so the editor sits flush inside the
    // splitter.
    searchTextField.textEditor.border = object : Border {
      override fun paintBorder(c: Component?, g: Graphics?, x: Int, y: Int, width: Int, height: Int) {}

      override fun getBorderInsets(c: Component?): Insets = JBUI.emptyInsets()

      override fun isBorderOpaque(): Boolean = false
    }
  }

  private fun initListeners() {
    // update search on text change
    searchTextField.addDocumentListener(MyDocumentListener {
      // Usage is logged only for flame graph panels, once per document event, so every inserted or
      // removed chunk of text counts.
      if (component is FlameGraphPanel<*>) {
        ProfilerUsageTriggerCollector.logSnapshotInteraction(project,
                                                             ProfilerUsageTriggerCollector.SnapshotActionFusDescriptor.PROFILER_SPEED_SEARCH,
                                                             component.componentId)
      }
      requestUpdate()
    })
    // Start speed search if key typed
    component.addKeyListener(MyKeyListener {
      // A really typed key on the component while this panel has no parent calls showToolbar; the
      // event is forwarded only if the panel has a parent once that call returns.
      val reallyTypedKey = UIUtil.isReallyTypedEvent(it)

      if (reallyTypedKey && parent == null) {
        showToolbar()
      }
      if (parent != null) {
        // if the key was pressed when graph focused - resend event to textField
        searchTextField.textEditor.dispatchEvent(it)
        if (!searchTextField.hasFocus()) {
          searchTextField.requestFocus()
        }
        it.consume()
      }
    })

    // Move focus to the search field while the toolbar is shown
    component.addFocusListener(object : FocusAdapter() {
      override fun focusGained(e: FocusEvent?) {
        if (parent != null) searchTextField.requestFocus()
      }
    })

    // Stop speed search on escape
    searchTextField.textEditor.addKeyListener(MyKeyListener {
      if (it.keyCode == KeyEvent.VK_ESCAPE) {
        hideToolbar()
      }
    })
  }

  /**
   * Restarts the search for [query], cancelling the running one.
   */
  fun requestUpdate(query: String = searchTextField.text) {
    // Clearing first makes the status label and the previous and next actions show no result until
    // the new job stores one.
    searchResult = null

    val oldJob = currentSearchJob
    // Cancel and then join: the new search starts only after the old one has stopped, and
    // checkCanceled inside the old scan lets it end early.
    oldJob?.cancel()

    currentSearchJob = searchScope.launch {
      oldJob?.join()

      val result = search(query)
      searchResult = result

      val resultEntry = result?.currentResult
      // With a match, the element and the query are passed; with none, both are null, which tells
      // the subclass to clear the selection.
      selectElement(resultEntry?.element, query.takeUnless { resultEntry == null })
      searchRunning = false
    }
  }

  /**
   * Unlike requestUpdate, the previous job is awaited rather than cancelled, so a step requested
   * during a search runs on that search's result.
   */
  private fun doFind(text: String, func: suspend (String) -> SearchResult.Entry<T>?) {
    val oldJob = currentSearchJob
    currentSearchJob = searchScope.launch {
      oldJob?.join()
      val target = func(text)
      if (target != null) searchResult?.update(target)
      selectElement(target?.element, text.takeUnless { target == null })
      searchRunning = false
    }
  }

  /**
   * Scans every index once in forward order, counts the matches and keeps the first one. For
   * example, matches at indices 3, 7 and 9 in a buffer of 10 give total 3 and Entry(element at 3,
   * 3, 0). The buffer is then reset to the first match, or to -1 when nothing matched.
   */
  protected open suspend fun search(text: String): SearchResult<T>? {
    if (text.isEmpty()) {
      return null
    }

    val buffer = elementsBuffer
    var first: T? = null
    var firstIndex: Int = -1
    var total = 0

    for (i in 0..<buffer.size) {
      checkCanceled()
      val element = buffer.getNext(i)
      if (isMatchingElement(element, text)) {
        if (first == null) {
          first = element
          firstIndex = i
        }
        total++
      }
    }
    buffer.reset(firstIndex)

    return first?.let {
      SearchResult(text, total, SearchResult.Entry(it, firstIndex, 0))
    }
  }

  protected open suspend fun findNextElement(text: String): SearchResult.Entry<T>? {
    val result = searchResult
    if (result == null) {
      return null
    }

    // With a single match there is nowhere else to go, so the current entry is returned without
    // walking the buffer.
    if (result.total == 1) {
      return result.currentResult
    }

    // The query passed in must be the one the stored result was built from; a mismatch throws
    // inside the job.
    if (text != result.queryText) {
      error("Text changed while navigate")
    }

    val buffer = elementsBuffer

    // Because total is above one here, another match has to exist somewhere in the cycle, which is
    // why a null result is treated as an error.
    val (next, newIndex) = buffer.next(result.currentIndex) { isMatchingElement(it, result.queryText) }
           ?: error("No new elements found")
    // Wraps the counter forward: position 2 of total 3 gives (2 + 1) % 3 = 0.
    val newPosition = (result.currentPosition + 1) % result.total
    return SearchResult.Entry(next, newIndex, newPosition)
  }

  protected open suspend fun findPrevElement(text: String): SearchResult.Entry<T>? {
    val result = searchResult

    if (result == null) {
      return null
    }

    if (result.total == 1) {
      return result.currentResult
    }

    if (text != result.queryText) {
      error("Text changed while navigate")
    }

    val buffer = elementsBuffer

    val (prev, newIndex) = buffer.prev(result.currentIndex) { isMatchingElement(it, result.queryText) }
           ?: error("No new elements found")
    // Adding total before the modulo keeps the result non-negative: position 0 of total 3 gives (0
    // - 1 + 3) % 3 = 2.
    val newPosition = (result.currentPosition - 1 + result.total) % result.total
    return SearchResult.Entry(prev, newIndex, newPosition)
  }

  /**
   * Depends only on the field's text, not on whether anything matched.
   */
  fun isActive(): Boolean {
    return searchTextField.text.isNotEmpty()
  }

  val selectedElement: T?
    get() = searchResult?.currentValue

  protected abstract val elementsBuffer: CyclicBuffer<T>

  /**
   * Called from the search jobs with the element to show, or with both arguments null when nothing
   * matched.
   */
  abstract fun selectElement(element: T?, selectedText: String?)

  private inner class StatusTextAction : DumbAwareAction(), CustomComponentAction {
    override fun update(e: AnActionEvent) {
      // The label is created by createCustomComponent and kept in the presentation; the update is
      // skipped until that label exists.
      val label = e.presentation.getClientProperty(CustomComponentAction.COMPONENT_KEY) as JLabel? ?: return

      if (searchRunning) {
        label.icon = AnimatedIcon.Default()
        label.text = null
      }
      else {
        label.icon = null
        label.text = searchResult?.let { textFor(it) } ?: profilerMessage("ui.search.stub.no.results")
      }

      // The no-results text turns red only when nothing is running, nothing matched and the query
      // has non-blank text, so an empty field keeps the default color.
      label.foreground = if (!searchRunning && searchResult == null && searchTextField.text.isNotBlank()) {
        // if noResult and input query is not empty - set red color
        NamedColorUtil.getErrorForeground()
      }
      else {
        // set default color
        UIUtil.getLabelForeground()
      }
    }

    override fun actionPerformed(e: AnActionEvent) {
      error("")
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
      return ActionUpdateThread.EDT
    }

    override fun createCustomComponent(presentation: Presentation, place: String): JComponent {
      return JLabel().apply {
        // set fixed size to avoid changing width after text update
        text = profilerMessage("ui.search.stub.big.result")
        val prefSize = preferredSize
        prefSize.height = prefSize.height.coerceAtLeast(ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE.height)
        preferredSize = prefSize

        text = null
        horizontalAlignment = SwingConstants.CENTER
        font = UIUtil.getLabelFont(UIUtil.FontSize.SMALL)
      }
    }

    @NlsSafe
    private fun textFor(searchResult: SearchResult<*>): String {
      val searchPosition = searchResult.currentPosition
      // Relative positions are zero-based, so the first of four matches shows as "1/4".
      return "${searchPosition + 1}/${searchResult.total}"
    }
  }

  /**
   * Build list of actions to display in this toolbar
   */
  open fun createActions(): List<AnAction> {
    val actions: MutableList<AnAction> = ArrayList()
    val statusTextAction = StatusTextAction()
    actions.add(statusTextAction)

    val prevFindAction =
      @Suppress("DialogTitleCapitalization")
      object : DumbAwareAction(
        profilerMessage("ui.search.actions.prev"),
        null,
        AllIcons.Actions.PreviousOccurence) {

        override fun update(e: AnActionEvent) {
          // Navigation is enabled only when no search is running and at least one match exists.
          e.presentation.setEnabled(!searchRunning && (searchResult?.total ?: 0) > 0)
        }

        override fun actionPerformed(e: AnActionEvent) {
          val text = searchTextField.text
          doFind(text) { findPrevElement(it) }
        }

        override fun getActionUpdateThread(): ActionUpdateThread {
          return ActionUpdateThread.EDT
        }
      }.apply {
        // Up pressed while focus is in the search field moves to the previous match.
        registerCustomShortcutSet(CustomShortcutSet(KeyStroke.getKeyStroke("UP")), searchTextField)
      }
    actions.add(prevFindAction)

    val nextFindAction =
      object : DumbAwareAction(
        profilerMessage("ui.search.actions.next"),
        null,
        AllIcons.Actions.NextOccurence) {

        override fun update(e: AnActionEvent) {
          e.presentation.setEnabled(!searchRunning && (searchResult?.total ?: 0) > 0)
        }

        override fun actionPerformed(e: AnActionEvent) {
          val text = searchTextField.text
          doFind(text) { findNextElement(it) }
        }

        override fun getActionUpdateThread(): ActionUpdateThread {
          return ActionUpdateThread.EDT
        }
      }.apply {
        // Down pressed while focus is in the search field moves to the next match.
        registerCustomShortcutSet(CustomShortcutSet(KeyStroke.getKeyStroke("DOWN")), searchTextField)
      }
    actions.add(nextFindAction)

    return actions
  }

  /**
   * Called whenever speed search toolbar is shown
   */
  open fun showToolbar() {
    searchTextField.requestFocus()
  }

  /**
   * Called whenever speed search toolbar is hidden
   */
  open fun hideToolbar() {
    // Clearing the text fires the document listener, whose search with an empty query ends in
    // selectElement(null, null).
    searchTextField.text = ""
    component.requestFocus()
  }

  /**
   * Called every time panel is updated
   */
  open fun update(model: FlameGraphModel<*>) {
    // do nothing by default
  }

  /**
   * Check if [element] matching to [text]
   */
  open fun isMatchingElement(element: T, text: String): Boolean {
    // An element matches when the comparator finds fragments of the query in its text; null
    // element text is matched as an empty string.
    val matches = comparator.matchingFragments(text, getElementText(element).orEmpty()) != null

    return matches
  }

  open fun getElementText(element: T): String? {
    return element.toString()
  }

  /**
   * The call above passes a value of type T, so it resolves to the generic overload; this one is
   * used only where the argument is statically typed as a call tree node.
   */
  open fun getElementText(element: CallTreeNode<out BaseCallStackElement>): String? {
    return element.data?.call?.fullName()
  }

  /**
   * A fixed index range from zero to size - 1 that is walked with wrap-around; getNext and getPrev
   * return the element at an index for forward and backward walks.
   */
  protected abstract class CyclicBuffer<T> {
    data class Entry<T>(val element: T, val index: Int)

    abstract val size: Int

    abstract fun getNext(index: Int): T

    abstract fun getPrev(index: Int): T

    /**
     * Search for the next element with a predicate function.
     * Starts after [index] and goes on until the [predicate] function returns `true` at an element.
     * If no element found - returns `null`.
     * If new element found - returns a pair of element and it's index.
     *
     * [predicate] - is the function that viewing each elements until it finds it or exhaust.
     * Return `true` to stop searching at the element.
     */
    suspend fun next(index: Int, predicate: (T) -> Boolean): Entry<T>? {
      // The walk starts one past index and stops on returning to it, so index itself is never
      // tested. For size 5 and index 3 it visits 4, 0, 1, 2.
      var i = nextModulo(index, size)
      while (i != index) {
        checkCanceled()

        val element = getNext(i)
        if (predicate(element)) {
          return Entry(element, i)
        }
        i = nextModulo(i, size)
      }

      return null
    }

    /**
     * Search for the prev element with a predicate function.
     * Starts before [index] and goes on until the [predicate] function returns `true` at an element.
     * If no element found - return `null`.
     * If new element found - return a pair of element and it's index.
     *
     * [predicate] - is the function that viewing each elements until it finds it or exhaust.
     * Return `true` to stop searching at the element.
     */
    suspend fun prev(index: Int, predicate: (T) -> Boolean): Entry<T>? {
      // The backward walk for size 5 and index 1 visits 0, 4, 3, 2.
      var i = prevModulo(index, size)
      while (i != index) {
        checkCanceled()

        val element = getPrev(i)
        if (predicate(element)) {
          return Entry(element, i)
        }
        i = prevModulo(i, size)
      }

      return null
    }

    protected fun nextModulo(index: Int, modulo: Int): Int = (index + 1) % modulo

    /**
     * Adding modulo first keeps the result non-negative: index 0 of 5 gives (0 - 1 + 5) % 5 = 4.
     */
    protected fun prevModulo(index: Int, modulo: Int): Int = (index - 1 + modulo) % modulo

    /**
     * Reset iteration to [toIndex] position.
     */
    open fun reset(toIndex: Int = -1) {}
  }

  /**
   * Sends insert, remove and attribute changes to the same action.
   */
  private class MyDocumentListener(val action: (DocumentEvent) -> Unit) : DocumentListener {
    override fun changedUpdate(e: DocumentEvent) {
      action(e)
    }

    override fun insertUpdate(e: DocumentEvent) {
      action(e)
    }

    override fun removeUpdate(e: DocumentEvent) {
      action(e)
    }
  }

  /**
   * Both the typed and the pressed event reach the action, so forwarding on the component replays
   * each of them into the field; releases are ignored.
   */
  private class MyKeyListener(val action: (KeyEvent) -> Unit) : KeyListener {
    override fun keyTyped(e: KeyEvent) {
      action(e)
    }

    override fun keyPressed(e: KeyEvent) {
      action(e)
    }

    override fun keyReleased(e: KeyEvent) {}
  }

  /**
   * Keeps the query, the match count and the current match. absolutePosition is the match's index
   * in the buffer, and relativePosition is its zero-based rank among the matches.
   */
  class SearchResult<T>(val queryText: String, val total: Int, firstResult: Entry<T>) {
    var currentResult: Entry<T> = firstResult
      private set

    class Entry<T>(val element: T, val absolutePosition: Int, val relativePosition: Int)

    val currentValue: T
      get() = currentResult.element

    val currentIndex: Int
      get() = currentResult.absolutePosition

    val currentPosition: Int
      get() = currentResult.relativePosition

    fun update(entry: Entry<T>) {
      currentResult = entry
    }
  }
}
