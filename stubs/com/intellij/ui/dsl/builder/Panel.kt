// Stand-in for the host platform's Kotlin UI DSL: rows of Swing components with bindings to properties.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBRadioButton
import com.intellij.ui.components.JBTextField
import com.intellij.ui.layout.ComponentPredicate
import java.awt.Component
import java.awt.FlowLayout
import javax.swing.AbstractButton
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.ButtonGroup
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSeparator
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import kotlin.reflect.KMutableProperty0

enum class RightGap { SMALL, COLUMNS }
enum class TopGap { NONE, SMALL, MEDIUM }
enum class BottomGap { NONE, SMALL, MEDIUM }
enum class RowLayout { INDEPENDENT, LABEL_ALIGNED, PARENT_GRID }

sealed interface Align {
  companion object {
    @JvmField val FILL: Align = AlignX.FILL
    @JvmField val CENTER: Align = AlignX.CENTER
  }
}

sealed interface AlignX : Align {
  object LEFT : AlignX
  object CENTER : AlignX
  object RIGHT : AlignX
  object FILL : AlignX
}

sealed interface AlignY : Align {
  object TOP : AlignY
  object CENTER : AlignY
  object BOTTOM : AlignY
  object FILL : AlignY
}

fun panel(init: Panel.() -> Unit): DialogPanel {
  val root = DialogPanel()
  root.layout = BoxLayout(root, BoxLayout.Y_AXIS)
  Panel(root, root).init()
  return root
}

/** A vertical list of rows; every binding is registered on [dialog]. */
open class Panel internal constructor(internal val dialog: DialogPanel, internal val container: JComponent) {
  private val predicates = mutableListOf<Pair<ComponentPredicate, (Boolean) -> Unit>>()

  fun row(label: String? = null, init: Row.() -> Unit): Row = row(label?.let { JLabel(it) }, init)

  fun row(label: JLabel?, init: Row.() -> Unit): Row {
    val row = Row(this)
    label?.let { row.cell(it) }
    container.add(row.component)
    row.init()
    return row
  }

  fun separator(): Row = row { cell(JSeparator()) }

  /**
   * The indent flag is ignored and the title becomes a titled border around a nested box; the
   * platform's group draws a title line instead and indents its rows by default.
   */
  fun group(title: String? = null, indent: Boolean = true, init: Panel.() -> Unit): Row = nested(title, init).second

  /**
   * No indent is added here: the rows go into a nested box at the same left edge, unlike the
   * platform's indent, which shifts them right.
   */
  fun indent(init: Panel.() -> Unit): RowsRange = RowsRange(nested(null, init).first)

  fun rowsRange(init: Panel.() -> Unit): RowsRange = indent(init)

  /**
   * The indent flag is ignored here, as in group.
   */
  fun buttonsGroup(title: String? = null, indent: Boolean = title != null, init: Panel.() -> Unit): ButtonsGroup {
    val group = ButtonsGroup(this)
    currentButtonsGroup = group
    try {
      group.rows = nested(title, init).first
    }
    finally {
      currentButtonsGroup = null
    }
    return group
  }

  fun onApply(callback: () -> Unit): Panel = apply { dialog.registerBinding(callback, {}, { false }) }
  fun onReset(callback: () -> Unit): Panel = apply { dialog.registerBinding({}, callback, { false }) }
  fun onIsModified(callback: () -> Boolean): Panel = apply { dialog.registerBinding({}, {}, callback) }

  private fun nested(title: String?, init: Panel.() -> Unit): Pair<Panel, Row> {
    val box = JPanel()
    box.layout = BoxLayout(box, BoxLayout.Y_AXIS)
    if (title != null) box.border = BorderFactory.createTitledBorder(title)
    val child = Panel(dialog, box)
    child.currentButtonsGroup = currentButtonsGroup
    val row = Row(this)
    row.cell(box)
    container.add(row.component)
    child.init()
    return child to row
  }

  internal var currentButtonsGroup: ButtonsGroup? = null

  fun enabledIf(predicate: ComponentPredicate): Panel = apply { bindState(predicate) { container.setTreeEnabled(it) } }

  fun visibleIf(predicate: ComponentPredicate): Panel = apply { bindState(predicate) { container.isVisible = it } }

  fun enabled(isEnabled: Boolean): Panel = apply { container.setTreeEnabled(isEnabled) }

  fun visible(isVisible: Boolean): Panel = apply { container.isVisible = isVisible }

  /**
   * The alignment is ignored here and the panel keeps its place; the platform's Panel.align
   * positions the panel within its cell.
   */
  fun align(align: Align): Panel = this

  fun customize(customGaps: com.intellij.ui.dsl.gridLayout.UnscaledGaps): Panel = apply { container.border = customGaps.toBorder() }

  internal fun bindState(predicate: ComponentPredicate, update: (Boolean) -> Unit) {
    predicates.add(predicate to update)
    update(predicate())
    predicate.addListener(update)
  }
}

internal fun Component.setTreeEnabled(enabled: Boolean) {
  isEnabled = enabled
  if (this is java.awt.Container) components.forEach { it.setTreeEnabled(enabled) }
}

class RowsRange internal constructor(val panel: Panel) {
  fun enabledIf(predicate: ComponentPredicate): RowsRange = apply { panel.enabledIf(predicate) }
  fun visibleIf(predicate: ComponentPredicate): RowsRange = apply { panel.visibleIf(predicate) }
  fun enabled(isEnabled: Boolean): RowsRange = apply { panel.enabled(isEnabled) }
  fun visible(isVisible: Boolean): RowsRange = apply { panel.visible(isVisible) }
}

/** Radio buttons whose values are bound to one property. */
class ButtonsGroup internal constructor(private val parent: Panel) {
  internal lateinit var rows: Panel
  private val group = ButtonGroup()
  private val buttons = mutableListOf<Pair<AbstractButton, Any?>>()

  internal fun add(button: AbstractButton, value: Any?) {
    group.add(button)
    buttons.add(button to value)
  }

  fun enabledIf(predicate: ComponentPredicate): ButtonsGroup = apply { rows.enabledIf(predicate) }
  fun visibleIf(predicate: ComponentPredicate): ButtonsGroup = apply { rows.visibleIf(predicate) }

  fun <T> bind(prop: KMutableProperty0<T>): ButtonsGroup = bind(prop::get, prop::set)

  @Suppress("UNCHECKED_CAST")
  fun <T> bind(getter: () -> T, setter: (T) -> Unit): ButtonsGroup {
    val selectedValue = { buttons.firstOrNull { it.first.isSelected }?.second }
    val reset = { buttons.forEach { (button, value) -> button.isSelected = value == getter() } }
    reset()
    parent.dialog.registerBinding(
      apply = { if (buttons.any { it.first.isSelected }) setter(selectedValue() as T) },
      reset = reset,
      isModified = { buttons.any { it.first.isSelected } && selectedValue() != getter() },
    )
    return this
  }
}

class Row internal constructor(internal val parent: Panel) {
  val component: JPanel = JPanel(FillLayout()).also { it.alignmentX = Component.LEFT_ALIGNMENT }
  private val cells = mutableListOf<Cell<*>>()
  internal var fillCell: JComponent? = null

  /** Lays the cells out left to right; the cell aligned to fill takes the width the row leaves over. */
  private inner class FillLayout : FlowLayout(LEFT) {
    override fun layoutContainer(target: java.awt.Container) {
      super.layoutContainer(target)
      val fill = fillCell?.takeIf { it.isVisible } ?: return
      val extra = target.width - preferredLayoutSize(target).width
      if (extra <= 0) return
      fill.setSize(fill.width + extra, fill.height)
      target.components.filter { it.x > fill.x }.forEach { it.setLocation(it.x + extra, it.y) }
    }
  }

  fun <T : JComponent> cell(component: T): Cell<T> {
    this.component.add(component)
    return Cell(this, component).also { cells.add(it) }
  }

  fun cell(): Cell<JComponent> = cell(JPanel())

  fun checkBox(text: String): Cell<JBCheckBox> = cell(JBCheckBox(text))

  fun radioButton(text: String, value: Any? = null): Cell<JBRadioButton> {
    val cell = cell(JBRadioButton(text))
    parent.currentButtonsGroup?.add(cell.component, value)
    return cell
  }

  fun label(text: String): Cell<JLabel> = cell(JLabel(text))

  /** A link that opens [url] in the browser, where the desktop has one. */
  fun browserLink(text: String, url: String): Cell<JButton> = link(text) {
    if (java.awt.Desktop.isDesktopSupported()) java.awt.Desktop.getDesktop().browse(java.net.URI(url))
  }

  fun icon(icon: javax.swing.Icon): Cell<JLabel> = cell(JLabel(icon))

  /**
   * The maxLineLength argument is ignored and the text wraps at whatever width the row leaves,
   * unlike the platform, which limits lines to that length.
   */
  fun text(text: String, maxLineLength: Int = 0, action: HyperlinkEventAction = HyperlinkEventAction.HTML_HYPERLINK_INSTANCE): Cell<JEditorPane> {
    val pane = object : JEditorPane("text/html", "<html>$text</html>") {
      /** Wraps at the width its row leaves it, as the host's text does, and is as tall as the wrapped lines. */
      override fun getPreferredSize(): java.awt.Dimension {
        val size = super.getPreferredSize()
        val row = parent ?: return size
        val gap = (row.layout as? FlowLayout)?.hgap ?: 0
        // Other texts of the row are not measured, so that two of them don't ask each other's size.
        val others = row.components.filter { it !== this && it.isVisible && it !is JEditorPane }.sumOf { it.preferredSize.width + gap }
        val room = row.width - row.insets.left - row.insets.right - 2 * gap - others
        if (room <= 0 || size.width <= room) return size
        val view = getUI().getRootView(this).also { it.setSize(room.toFloat(), Float.MAX_VALUE) }
        return java.awt.Dimension(room, view.getPreferredSpan(javax.swing.text.View.Y_AXIS).toInt() + insets.top + insets.bottom)
      }
    }
    pane.isEditable = false
    pane.isOpaque = false
    pane.addHyperlinkListener { action.hyperlinkActivated(it) }
    return cell(pane)
  }

  /**
   * Shown as plain text here, in the row's usual font and color; the platform's comment uses
   * smaller gray text.
   */
  fun comment(text: String, maxLineLength: Int = 0): Cell<JEditorPane> = text(text, maxLineLength)

  fun textField(): Cell<JBTextField> = cell(JBTextField())

  /** As wide as the host's tiny fields; text that is no whole number is an error before apply. */
  fun intTextField(range: IntRange? = null, keyboardStep: Int? = null): Cell<JBTextField> =
    cell(JBTextField()).columns(6).also { cell ->
      cell.range = range
      // Only the number format is checked: the range is kept for bindIntText to clamp into and
      // keyboardStep is ignored, while the platform also rejects numbers outside the range and
      // lets arrow keys step the value.
      parent.dialog.registerValidation { "Please enter a whole number".takeIf { cell.component.text.toIntOrNull() == null } }
    }

  fun button(text: String, actionListener: (java.awt.event.ActionEvent) -> Unit): Cell<JButton> =
    cell(JButton(text).also { it.addActionListener(actionListener) })

  fun link(text: String, action: (java.awt.event.ActionEvent) -> Unit): Cell<JButton> =
    button(text, action).also { it.component.isBorderPainted = false }

  fun <T> comboBox(items: Collection<T>): Cell<JComboBox<T>> {
    val box = JComboBox<T>()
    items.forEach { box.addItem(it) }
    return cell(box)
  }

  fun <T> comboBox(items: Collection<T>, renderer: javax.swing.ListCellRenderer<in T>?): Cell<com.intellij.openapi.ui.ComboBox<T>> {
    @Suppress("UNCHECKED_CAST")
    val box = com.intellij.openapi.ui.ComboBox(items.toList().toTypedArray<Any?>() as Array<T>)
    renderer?.let { box.renderer = it }
    return cell(box)
  }

  /** A spot whose component can be swapped later. */
  fun placeholder(): Placeholder = Placeholder(cell(JPanel(java.awt.BorderLayout())).component)

  /**
   * maxLineLength is ignored and the comment becomes a plain label added under the row to the
   * parent's container, not the platform's smaller gray row comment.
   */
  fun rowComment(comment: String, maxLineLength: Int = 0): Row = apply {
    parent.container.add(JLabel("<html>$comment</html>").also { it.alignmentX = Component.LEFT_ALIGNMENT })
  }

  /**
   * layout, resizableRow, and Cell's gap, resizableColumn and focused return without effect here;
   * in the platform they set the grid layout, let the row or column take extra space, add a right
   * gap, and focus the component when shown.
   */
  fun layout(rowLayout: RowLayout): Row = this
  fun topGap(topGap: TopGap): Row = apply { component.border = BorderFactory.createEmptyBorder(gap(topGap), 0, 0, 0) }
  fun bottomGap(bottomGap: BottomGap): Row = apply { parent.container.add(Box.createVerticalStrut(gap(bottomGap))) }
  fun resizableRow(): Row = this
  fun customize(customRowGaps: com.intellij.ui.dsl.gridLayout.UnscaledGapsY): Row =
    apply { component.border = BorderFactory.createEmptyBorder(customRowGaps.top, 0, customRowGaps.bottom, 0) }
  fun enabledIf(predicate: ComponentPredicate): Row = apply { parent.bindState(predicate) { component.setTreeEnabled(it) } }
  fun visibleIf(predicate: ComponentPredicate): Row = apply { parent.bindState(predicate) { component.isVisible = it } }

  /** Shows the row only while [property] is true. */
  fun visibleIf(property: com.intellij.openapi.observable.properties.ObservableProperty<Boolean>): Row = apply {
    component.isVisible = property.get()
    property.afterChange { value -> javax.swing.SwingUtilities.invokeLater { component.isVisible = value } }
  }
  fun enabled(isEnabled: Boolean): Row = apply { component.setTreeEnabled(isEnabled) }
  fun visible(isVisible: Boolean): Row = apply { component.isVisible = isVisible }

  fun panel(init: Panel.() -> Unit): Panel {
    val box = JPanel()
    box.layout = BoxLayout(box, BoxLayout.Y_AXIS)
    cell(box)
    return Panel(parent.dialog, box).also { it.currentButtonsGroup = parent.currentButtonsGroup; it.init() }
  }

  private fun gap(gap: Enum<*>): Int = gap.ordinal * 6
}

fun interface HyperlinkEventAction {
  fun hyperlinkActivated(e: javax.swing.event.HyperlinkEvent)

  companion object {
    // This instance does nothing when a link is clicked, unlike the platform's, which opens the
    // link's address in the browser.
    @JvmField
    val HTML_HYPERLINK_INSTANCE: HyperlinkEventAction = HyperlinkEventAction { }
  }
}

class Cell<out T : JComponent> internal constructor(internal val row: Row, val component: T) : CellBase<Cell<T>> {
  internal var range: IntRange? = null
  private var commentBox: JPanel? = null

  fun gap(rightGap: RightGap): Cell<T> = this
  /**
   * Only AlignX.FILL has an effect here; every other alignment is ignored, while the platform
   * honors each horizontal and vertical alignment.
   */
  fun align(align: Align): Cell<T> = apply {
    if (align == AlignX.FILL) row.fillCell = commentBox?.also { it.add(component, java.awt.BorderLayout.CENTER) } ?: component
  }
  fun columns(columns: Int): Cell<T> = apply { (component as? javax.swing.JTextField)?.columns = columns }
  fun resizableColumn(): Cell<T> = this
  fun focused(): Cell<T> = this
  fun bold(): Cell<T> = apply { component.font = component.font.deriveFont(java.awt.Font.BOLD) }

  override fun customize(customGaps: com.intellij.ui.dsl.gridLayout.UnscaledGaps): Cell<T> =
    apply { component.border = BorderFactory.createCompoundBorder(customGaps.toBorder(), component.border) }

  /** Puts the comment under the cell in small gray text, as the host does. */
  fun comment(comment: String?, maxLineLength: Int = 0): Cell<T> = apply {
    // maxLineLength is ignored here; the platform wraps the comment at that length.
    if (comment == null) return@apply
    val label = JLabel("<html>$comment</html>").also { it.foreground = java.awt.Color.GRAY; it.font = it.font.deriveFont(it.font.size2D - 1) }
    // The row lines the cell up by the component's baseline, not by the middle of component and comment.
    (row.component.layout as FlowLayout).alignOnBaseline = true
    val box = object : JPanel(java.awt.BorderLayout()) {
      override fun getBaseline(width: Int, height: Int) = component.preferredSize.let { component.getBaseline(it.width, it.height) }
    }.also { commentBox = it }
    row.component.add(box, row.component.getComponentZOrder(component))
    box.add(label, java.awt.BorderLayout.SOUTH)
    if (row.fillCell === component) align(AlignX.FILL) else box.add(component, java.awt.BorderLayout.WEST)
  }

  fun applyToComponent(task: T.() -> Unit): Cell<T> = apply { component.task() }

  fun enabled(isEnabled: Boolean): Cell<T> = apply { component.isEnabled = isEnabled }
  fun visible(isVisible: Boolean): Cell<T> = apply { component.isVisible = isVisible; commentBox?.isVisible = isVisible }
  fun enabledIf(predicate: ComponentPredicate): Cell<T> = apply { row.parent.bindState(predicate) { component.isEnabled = it } }
  fun visibleIf(predicate: ComponentPredicate): Cell<T> = apply { row.parent.bindState(predicate) { visible(it) } }

  fun enabledIf(property: com.intellij.openapi.observable.properties.ObservableProperty<Boolean>): Cell<T> = apply {
    component.isEnabled = property.get()
    property.afterChange { component.isEnabled = it }
  }

  /** Calls [listener] when a combo box choice, a check box or the text changes. */
  fun onChanged(listener: (T) -> Unit): Cell<T> = apply {
    when (val c = component) {
      is JComboBox<*> -> c.addActionListener { listener(component) }
      is AbstractButton -> c.addItemListener { listener(component) }
      is javax.swing.text.JTextComponent -> c.document.addDocumentListener(object : DocumentListener {
        override fun insertUpdate(e: DocumentEvent) = listener(component)
        override fun removeUpdate(e: DocumentEvent) = listener(component)
        override fun changedUpdate(e: DocumentEvent) = listener(component)
      })
    }
  }

  fun onApply(callback: () -> Unit): Cell<T> = apply { row.parent.dialog.registerBinding(callback, {}, { false }) }
  fun onReset(callback: () -> Unit): Cell<T> = apply { row.parent.dialog.registerBinding({}, callback, { false }) }
  fun onIsModified(callback: () -> Boolean): Cell<T> = apply { row.parent.dialog.registerBinding({}, {}, callback) }

  internal fun <V> bind(read: () -> V, write: (V) -> Unit, getter: () -> V, setter: (V) -> Unit): Cell<T> = apply {
    write(getter())
    row.parent.dialog.registerBinding(apply = { setter(read()) }, reset = { write(getter()) }, isModified = { read() != getter() })
  }
}

fun <T : AbstractButton> Cell<T>.bindSelected(prop: KMutableProperty0<Boolean>): Cell<T> = bindSelected(prop::get, prop::set)

fun <T : AbstractButton> Cell<T>.bindSelected(getter: () -> Boolean, setter: (Boolean) -> Unit): Cell<T> =
  bind({ component.isSelected }, { component.isSelected = it }, getter, setter)

fun <T : javax.swing.text.JTextComponent> Cell<T>.bindText(prop: KMutableProperty0<String>): Cell<T> = bindText(prop::get, prop::set)

fun <T : javax.swing.text.JTextComponent> Cell<T>.bindText(getter: () -> String, setter: (String) -> Unit): Cell<T> =
  bind({ component.text }, { component.text = it }, getter, setter)

fun <T : javax.swing.text.JTextComponent> Cell<T>.bindIntText(prop: KMutableProperty0<Int>): Cell<T> = bindIntText(prop::get, prop::set)

/** The typed number is clamped into the field's range; text that is no number keeps the stored value. */
fun <T : javax.swing.text.JTextComponent> Cell<T>.bindIntText(getter: () -> Int, setter: (Int) -> Unit): Cell<T> =
  bind({ component.text.trim().toIntOrNull()?.let { v -> range?.let { v.coerceIn(it) } ?: v } ?: getter() },
       { component.text = it.toString() }, getter, setter)

fun <T, C : JComboBox<T>> Cell<C>.bindItem(prop: KMutableProperty0<T?>): Cell<C> = bindItem(prop::get, prop::set)

@Suppress("UNCHECKED_CAST")
fun <T, C : JComboBox<T>> Cell<C>.bindItem(getter: () -> T?, setter: (T?) -> Unit): Cell<C> =
  bind({ component.selectedItem as T? }, { component.selectedItem = it }, getter, setter)

/** True while the check box or radio button is selected. */
val Cell<AbstractButton>.selected: ComponentPredicate
  get() = object : ComponentPredicate() {
    override fun invoke(): Boolean = component.isSelected
    override fun addListener(listener: (Boolean) -> Unit) = component.addChangeListener { listener(component.isSelected) }
  }

fun <T : javax.swing.text.JTextComponent> Cell<T>.onChanged(listener: (T) -> Unit): Cell<T> = apply {
  component.document.addDocumentListener(object : DocumentListener {
    override fun insertUpdate(e: DocumentEvent) = listener(component)
    override fun removeUpdate(e: DocumentEvent) = listener(component)
    override fun changedUpdate(e: DocumentEvent) = listener(component)
  })
}
