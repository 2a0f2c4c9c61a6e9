// Stand-in for the host platform's tool-window contents: tabs of Swing components.
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import javax.swing.JComponent
import javax.swing.JTabbedPane

class Content(val component: JComponent, var displayName: String?, val isLockable: Boolean) :
  com.intellij.openapi.util.UserDataHolderBase(), com.intellij.openapi.Disposable {
  private var disposeContent = false

  fun setShouldDisposeContent(value: Boolean) {
    disposeContent = value
  }

  override fun dispose() = Unit

  var preferredFocusableComponent: JComponent? = null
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

/** Holds a tool window's contents as the tabs of [component]. */
class ContentManager {
  val component: JTabbedPane = JTabbedPane()
  private val myContents = mutableListOf<Content>()
  val contents: Array<Content> get() = myContents.toTypedArray()
  val contentCount: Int get() = myContents.size
  val selectedContent: Content? get() = myContents.getOrNull(component.selectedIndex)

  fun addContent(content: Content) {
    myContents.add(content)
    component.addTab(content.displayName ?: "", content.component)
  }

  fun removeContent(content: Content, dispose: Boolean): Boolean {
    val index = myContents.indexOf(content)
    if (index < 0) return false
    myContents.removeAt(index)
    component.removeTabAt(index)
    if (dispose) content.disposer?.let { Disposer.dispose(it) }
    return true
  }

  fun removeAllContents(dispose: Boolean) = contents.forEach { removeContent(it, dispose) }

  fun setSelectedContent(content: Content) {
    val index = myContents.indexOf(content)
    if (index >= 0) component.selectedIndex = index
  }

  fun findContent(displayName: String): Content? = myContents.firstOrNull { it.displayName == displayName }
}
