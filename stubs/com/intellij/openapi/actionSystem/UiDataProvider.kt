// Stand-in for the host platform's UI data providers: a component puts its data into a sink.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.fileEditor.FileEditor
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

interface DataSink {
  operator fun <T : Any> set(key: DataKey<T>, data: T?)
}

fun interface UiDataProvider {
  fun uiDataSnapshot(sink: DataSink)

  companion object {
    /** [component] inside a panel that provides [provider]'s data. */
    @JvmStatic
    fun wrapComponent(component: JComponent, provider: UiDataProvider): JComponent = object : JPanel(BorderLayout()), UiDataProvider {
      init {
        add(component, BorderLayout.CENTER)
      }

      override fun uiDataSnapshot(sink: DataSink) = provider.uiDataSnapshot(sink)
    }

    /** The data of [component] and its parents, the nearest first. */
    @JvmStatic
    fun dataContextOf(component: java.awt.Component?, parent: DataContext? = null): DataContext {
      val map = HashMap<String, Any>()
      var current = component
      while (current != null) {
        (current as? UiDataProvider)?.uiDataSnapshot(object : DataSink {
          override fun <T : Any> set(key: DataKey<T>, data: T?) {
            if (data != null) map.putIfAbsent(key.name, data)
          }
        })
        current = current.parent
      }
      component?.let { map.putIfAbsent(PlatformDataKeys.CONTEXT_COMPONENT.name, it) }
      return DataContext { map[it] ?: parent?.getData(it) }
    }
  }
}

object PlatformCoreDataKeys {
  @JvmField
  val FILE_EDITOR: DataKey<FileEditor> = DataKey.create("fileEditor")
}

/** An action shown as a button that stays pressed while selected. */
abstract class ToggleAction @JvmOverloads constructor(text: String? = null, description: String? = null, icon: javax.swing.Icon? = null) :
  AnAction(text, description, icon) {
  abstract fun isSelected(e: AnActionEvent): Boolean
  abstract fun setSelected(e: AnActionEvent, state: Boolean)

  override fun actionPerformed(e: AnActionEvent) = setSelected(e, !isSelected(e))

  override fun update(e: AnActionEvent) {
    e.presentation.putClientProperty(SELECTED, isSelected(e))
  }

  companion object {
    @JvmField
    val SELECTED: com.intellij.openapi.util.Key<Boolean> = com.intellij.openapi.util.Key.create("ToggleAction.selected")
  }
}

/** Shortcuts bound to an action. */
open class ShortcutSet(val keyStrokes: List<javax.swing.KeyStroke>)

class CustomShortcutSet(vararg keyStrokes: javax.swing.KeyStroke) : ShortcutSet(keyStrokes.toList())

object CommonShortcuts {
  @JvmStatic
  fun getFind(): ShortcutSet = CustomShortcutSet(javax.swing.KeyStroke.getKeyStroke("ctrl F"))
}

/** Marks a toolbar action placed at the right end. */
interface RightAlignedToolbarAction
