// Stand-in for the host platform's tool-window contents: tabs of Swing components.
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import javax.swing.JComponent
import javax.swing.JTabbedPane

class Content(val component: JComponent, displayName: String?, val isLockable: Boolean) :
  com.intellij.openapi.util.UserDataHolderBase(), com.intellij.openapi.Disposable {
  var displayName: String = displayName ?: ""
  private var disposeContent = false

  fun setShouldDisposeContent(value: Boolean) {
    disposeContent = value
  }

  /**
   * Does nothing here, so setShouldDisposeContent has no effect; the platform's content disposes a
   * Disposable component when told to.
   */
  override fun dispose() = Unit

  var preferredFocusableComponent: JComponent? = null
  var icon: javax.swing.Icon? = null
  var helpId: String? = null
  var isCloseable: Boolean = true
  var description: String? = null
  var disposer: Disposable? = null
}

class ContentFactory {
  fun createContent(component: JComponent?, displayName: String?, isLockable: Boolean): Content =
    Content(component ?: javax.swing.JPanel(), displayName, isLockable)

  companion object {
    private val INSTANCE = ContentFactory()

    @JvmStatic
    fun getInstance(): ContentFactory = INSTANCE
  }
}

class ContentManagerEvent(val source: Any, val content: Content, val index: Int, val operation: ContentOperation) {
  @Suppress("EnumEntryName")
  enum class ContentOperation { add, remove, undefined }
}

interface ContentManagerListener {
  fun contentAdded(event: ContentManagerEvent) {}
  fun contentRemoved(event: ContentManagerEvent) {}
  fun selectionChanged(event: ContentManagerEvent) {}
}

/**
 * Holds a tool window's contents as the tabs of [component]; listeners hear of added, removed and selected tabs.
 * Where [canCloseContents], a closeable content's tab has a button that closes it.
 */
class ContentManager(private val canCloseContents: Boolean = true) {
  val component: JTabbedPane = JTabbedPane()
  private val myContents = mutableListOf<Content>()
  private val listeners = java.util.concurrent.CopyOnWriteArrayList<ContentManagerListener>()
  private var lastSelected: Content? = null

  init {
    component.addChangeListener {
      val selected = selectedContent
      if (selected !== lastSelected) {
        lastSelected?.let { old -> fire(old, ContentManagerEvent.ContentOperation.remove) { l, e -> l.selectionChanged(e) } }
        lastSelected = selected
        selected?.let { new -> fire(new, ContentManagerEvent.ContentOperation.add) { l, e -> l.selectionChanged(e) } }
      }
    }
  }

  fun addContentManagerListener(listener: ContentManagerListener) {
    listeners.add(listener)
  }

  private fun fire(content: Content, operation: ContentManagerEvent.ContentOperation, call: (ContentManagerListener, ContentManagerEvent) -> Unit) {
    val event = ContentManagerEvent(this, content, myContents.indexOf(content), operation)
    listeners.forEach { call(it, event) }
  }
  val contents: Array<Content> get() = myContents.toTypedArray()
  val contentCount: Int get() = myContents.size
  val selectedContent: Content? get() = myContents.getOrNull(component.selectedIndex)

  fun addContent(content: Content) {
    myContents.add(content)
    component.addTab(content.displayName ?: "", content.icon, content.component, content.description)
    if (canCloseContents && content.isCloseable) component.setTabComponentAt(component.tabCount - 1, closeableTab(content))
    fire(content, ContentManagerEvent.ContentOperation.add) { l, e -> l.contentAdded(e) }
  }

  private fun closeableTab(content: Content): JComponent = javax.swing.JPanel(java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 4, 0)).apply {
    isOpaque = false
    add(javax.swing.JLabel(content.displayName, content.icon, javax.swing.SwingConstants.LEFT))
    add(javax.swing.JButton(com.intellij.icons.AllIcons.Actions.Close).apply {
      isBorderPainted = false
      isContentAreaFilled = false
      margin = java.awt.Insets(0, 0, 0, 0)
      addActionListener { removeContent(content, true) }
    })
  }

  fun removeContent(content: Content, dispose: Boolean): Boolean {
    val index = myContents.indexOf(content)
    if (index < 0) return false
    fire(content, ContentManagerEvent.ContentOperation.remove) { l, e -> l.contentRemoved(e) }
    myContents.removeAt(index)
    component.removeTabAt(index)
    if (dispose) content.disposer?.let { Disposer.dispose(it) }
    return true
  }

  fun setSelectedContent(content: Content) {
    val index = myContents.indexOf(content)
    if (index >= 0) component.selectedIndex = index
  }
}
