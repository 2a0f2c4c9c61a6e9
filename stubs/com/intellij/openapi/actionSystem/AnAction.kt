// Stand-in for the host platform's actions: presentation, update and perform with a data context.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import java.awt.event.InputEvent
import java.util.function.Supplier
import javax.swing.Icon

enum class ActionUpdateThread { BGT, EDT }

interface ActionUpdateThreadAware {
  fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
}

abstract class AnAction @JvmOverloads constructor(text: String? = null, description: String? = null, icon: Icon? = null)
  : ActionUpdateThreadAware {
  constructor(text: Supplier<String>) : this(text.get())
  constructor(icon: Icon?) : this(null, null, icon)

  val templatePresentation: Presentation = Presentation(text).also {
    it.description = description
    it.icon = icon
  }


  abstract fun actionPerformed(e: AnActionEvent)

  open fun update(e: AnActionEvent) = Unit

  open fun isDumbAware(): Boolean = this is DumbAware

  var shortcutSet: ShortcutSet = CustomShortcutSet()
    private set

  /** Binds the action's own shortcuts while focus is inside [component]. */
  fun registerCustomShortcutSet(component: javax.swing.JComponent?, parentDisposable: com.intellij.openapi.Disposable?) =
    registerCustomShortcutSet(shortcutSet, component, parentDisposable)

  /** Binds [shortcutSet] to this action while focus is inside [component]. */
  @JvmOverloads
  fun registerCustomShortcutSet(shortcutSet: ShortcutSet, component: javax.swing.JComponent?, parentDisposable: com.intellij.openapi.Disposable? = null) {
    // The parent disposable is ignored here, so the key binding stays on the component, unlike the
    // host, which removes it when that disposable is disposed.
    this.shortcutSet = shortcutSet
    component ?: return
    val name = "action-" + System.identityHashCode(this)
    shortcutSet.keyStrokes.forEach { component.getInputMap(javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(it, name) }
    component.actionMap.put(name, object : javax.swing.AbstractAction() {
      override fun actionPerformed(e: java.awt.event.ActionEvent) {
        com.intellij.openapi.actionSystem.ex.ActionUtil.invokeAction(this@AnAction, UiDataProvider.dataContextOf(component), ActionPlaces.UNKNOWN, null, null)
      }
    })
  }

  override fun toString(): String = templatePresentation.text ?: javaClass.name
}

abstract class ActionGroup @JvmOverloads constructor(text: String? = null, popup: Boolean = false) : AnAction(text) {
  constructor(text: String?, description: String?, icon: Icon?) : this(text, false) {
    templatePresentation.description = description
    templatePresentation.icon = icon
  }

  var isPopup: Boolean = popup

  abstract fun getChildren(e: AnActionEvent?): Array<AnAction>

  /** Run as an action, the group shows its children in a popup over the context component and runs the one chosen; with none shown, no popup. */
  override fun actionPerformed(e: AnActionEvent) {
    // Unlike the host's group, whose perform step does nothing, this one opens a popup of its
    // children.
    val component = e.getData(PlatformDataKeys.CONTEXT_COMPONENT)?.takeIf { it.isShowing } ?: return
    val menu = javax.swing.JPopupMenu()
    ActionPopupMenu.fill(menu, this, e.dataContext, e.place)
    if (menu.subElements.isNotEmpty()) menu.show(component, 0, 0)
  }
}

open class DefaultActionGroup @JvmOverloads constructor(text: String? = null, popup: Boolean = false) : ActionGroup(text, popup) {
  private val children = mutableListOf<AnAction>()

  constructor(vararg actions: AnAction) : this() {
    children.addAll(actions)
  }

  constructor(actions: List<AnAction>) : this() {
    children.addAll(actions)
  }

  val childActionsOrStubs: Array<AnAction> get() = children.toTypedArray()

  fun addAction(action: AnAction): DefaultActionGroup = apply { add(action) }

  fun add(action: AnAction?) {
    children.add(requireNotNull(action) { "no action to add" })
  }

  fun addAll(actions: Collection<AnAction>) {
    children.addAll(actions)
  }

  fun addAll(vararg actions: AnAction) {
    children.addAll(actions)
  }

  fun addSeparator() {
    children.add(Separator.getInstance())
  }

  fun remove(action: AnAction) {
    children.remove(action)
  }

  fun removeAll() {
    children.clear()
  }

  override fun getChildren(e: AnActionEvent?): Array<AnAction> = children.toTypedArray()
}

class Separator @JvmOverloads constructor(val text: String? = null) : AnAction(text) {
  override fun actionPerformed(e: AnActionEvent) = Unit

  companion object {
    private val INSTANCE = Separator()

    @JvmStatic
    fun getInstance(): Separator = INSTANCE

    @JvmStatic
    fun create(text: String? = null): Separator = Separator(text)
  }
}

class Presentation(text: String? = null) {
  /** As the host's, a text set here may hold a mnemonic: a single '_' or '&' marks it, and "__" or "&&" stand for one. */
  @set:JvmName("assignText")
  var text: String? = text
    set(value) {
      field = value?.replace(Regex("__|&&|[_&]")) { it.value.drop(1) }
    }

  /**
   * Setting the text or the enabled state fires no property change here, unlike the host's
   * presentation; listeners hear only of client properties.
   */
  fun setText(text: String?) {
    this.text = text
  }

  var description: String? = null
  var icon: Icon? = null
  var hoveredIcon: Icon? = null
  @set:JvmName("assignEnabled")
  var isEnabled: Boolean = true

  fun setEnabled(enabled: Boolean) {
    isEnabled = enabled
  }

  var isVisible: Boolean = true
  var isEnabledAndVisible: Boolean
    get() = isEnabled && isVisible
    @JvmName("assignEnabledAndVisible")
    set(value) {
      isEnabled = value
      isVisible = value
    }

  fun setEnabledAndVisible(enabled: Boolean) {
    isEnabledAndVisible = enabled
  }
  private val clientProperties = HashMap<Any, Any?>()
  private val changes = java.beans.PropertyChangeSupport(this)

  fun setText(text: Supplier<String>) {
    this.text = text.get()
  }

  fun setText(text: String?, mayContainMnemonic: Boolean) {
    // The flag is ignored, so markers are always stripped, while the host keeps '_' and '&' as
    // written when it is false.
    this.text = text
  }

  /** Listeners hear of client-property changes, under the key's name. */
  fun addPropertyChangeListener(listener: java.beans.PropertyChangeListener) = changes.addPropertyChangeListener(listener)

  fun <T> putClientProperty(key: com.intellij.openapi.util.Key<T>, value: T?) {
    val old = clientProperties.put(key, value)
    changes.firePropertyChange(key.toString(), old, value)
  }

  @Suppress("UNCHECKED_CAST")
  fun <T> getClientProperty(key: com.intellij.openapi.util.Key<T>): T? = clientProperties[key] as T?

  fun clone(): Presentation = Presentation(text).also {
    // The hovered icon is not copied here, unlike the host's clone, which keeps every field.
    it.description = description
    it.icon = icon
    it.isEnabled = isEnabled
    it.isVisible = isVisible
    it.clientProperties.putAll(clientProperties)
  }
}

class AnActionEvent @JvmOverloads constructor(
  val dataContext: DataContext,
  val presentation: Presentation,
  val place: String = ActionPlaces.UNKNOWN,
  val inputEvent: InputEvent? = null,
  val actionManager: ActionManager? = null,
) {
  val project: Project? get() = getData(CommonDataKeys.PROJECT)

  fun <T : Any> getData(key: DataKey<T>): T? = dataContext.getData(key)

  val isFromContextMenu: Boolean get() = place.contains("Popup")

  companion object {
    // The UI kind is dropped here, unlike the host's event, which keeps it.
    @JvmStatic
    fun createEvent(dataContext: DataContext, presentation: Presentation?, place: String, uiKind: ActionUiKind?, event: InputEvent?): AnActionEvent =
      AnActionEvent(dataContext, presentation ?: Presentation(), place, event)

    @JvmStatic
    fun createEvent(action: AnAction, dataContext: DataContext, presentation: Presentation?, place: String, uiKind: ActionUiKind?, event: InputEvent?): AnActionEvent =
      AnActionEvent(dataContext, presentation ?: action.templatePresentation.clone(), place, event)

    @JvmStatic
    fun createFromAnAction(action: AnAction, event: InputEvent?, place: String, dataContext: DataContext): AnActionEvent =
      AnActionEvent(dataContext, action.templatePresentation.clone(), place, event)
  }
}

enum class ActionUiKind { NONE, TOOLBAR, POPUP, MAIN_MENU }

object ActionPlaces {
  const val UNKNOWN = "unknown"
  const val MAIN_MENU = "MainMenu"
  const val TOOLBAR = "Toolbar"
  const val POPUP = "Popup"
  const val EDITOR_POPUP = "EditorPopup"
  const val NOTIFICATION = "Notification"
  const val ACTION_SEARCH = "GoToAction"

  /**
   * Only these seven places count as common here; the host's list holds many more.
   */
  @JvmStatic
  fun isCommonPlace(place: String): Boolean = place in setOf(UNKNOWN, MAIN_MENU, TOOLBAR, POPUP, EDITOR_POPUP, NOTIFICATION, ACTION_SEARCH)
}
