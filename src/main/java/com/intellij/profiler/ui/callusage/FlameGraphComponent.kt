/*
 * Shows a call tree as a flame graph, with an action toolbar on the left, the scrollable graph in
 * the centre and an optional vertical filter slider on the right. Assigning model rebuilds the
 * panel's flame graph model: null gives an empty model, a diff parent gives a differential model,
 * and otherwise a CallUsageNodeFlameGraphModel is used. uiDataSnapshot passes the current node,
 * the tree root and a copy provider to actions. The component is disposed together with its parent
 * and in turn owns the panel's disposal.
 */
package com.intellij.profiler.ui.callusage

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.profiler.AbstractProfilerToolWindowPanel
import com.intellij.profiler.CommonProfilerUISettings
import com.intellij.profiler.ProfilerToolWindowManager
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.api.ValueMetric
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.ui.CommonProfilerTabNameWithId
import com.intellij.profiler.ui.MainCallTreeDataComponent
import com.intellij.profiler.ui.SELECTED_TAB_COMPONENT_ID
import com.intellij.profiler.ui.calltree.SELECTED_ELEMENT
import com.intellij.profiler.ui.diff.DifferentialFlameGraphTypeManager
import com.intellij.profiler.ui.flamegraph.CallUsageNodeFlameGraphModel
import com.intellij.profiler.ui.flamegraph.DefaultFlameGraphModel
import com.intellij.profiler.ui.flamegraph.DefaultFlameGraphTooltip
import com.intellij.profiler.ui.flamegraph.FlameGraphModel
import com.intellij.profiler.ui.flamegraph.FlameGraphMouseListener
import com.intellij.profiler.ui.flamegraph.FlameGraphPanel
import com.intellij.profiler.ui.flamegraph.getContextMenuPointData
import com.intellij.ui.IdeBorderFactory
import com.intellij.ui.SideBorder
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.components.BorderLayoutPanel
import javax.swing.JSlider

class FlameGraphComponent(
  val project: Project,
  private val parentComponent: MainCallTreeDataComponent,
  metric: ValueMetric,
) : BorderLayoutPanel(), Disposable, UiDataProvider {

  private var filterSlider: JSlider? = null
  /**
   * Given to the mouse listener below, so clicks on the graph can open it.
   */
  private val popup = CallUsagePopup.of(this, parentComponent)
  private val baseRenderer = parentComponent.callStackElementRenderer
  /**
   * Exists only for diff views; when null, both the renderer and the model fall back to the plain
   * call-usage versions.
   */
  val differentialFlameGraphTypeManager = if (parentComponent.isDiff) {
    DifferentialFlameGraphTypeManager(this, baseRenderer, metric)
  }
  else {
    null
  }
  private val componentId = CommonProfilerTabNameWithId.getFlameGraph(parentComponent.isSubComponent)
  /**
   * The renderer is set before the tooltip because the tooltip reads this.renderer.
   */
  val flameGraphPanel: FlameGraphPanel<CallTreeNode<BaseCallStackElement>> = CallUsageFlameGraphPanel(this, project, parentComponent.groupingController, componentId).apply {
    model = FlameGraphModel.createEmptyModel()
    val renderer = differentialFlameGraphTypeManager?.createRenderer()
                   ?: FlameChartColorsRenderer(baseRenderer, metric)
    this.renderer = renderer
    tooltip = DefaultFlameGraphTooltip(this, this.renderer)
    isInverted = CommonProfilerUISettings.instance.state.flameGraphState.icicleGraph
    addMouseListener(FlameGraphMouseListener(this, parentComponent.project, popup))
    // Inside apply, this is the panel, so the message bus connection ends when the panel is
    // disposed.
    project.messageBus.connect(this).subscribe(ToolWindowManagerListener.TOPIC, FlameGraphTooltipHider(this))
  }

  /**
   * Equal values return early, so assigning the same tree again does not rebuild the graph.
   */
  var model: CallTreeNode<out BaseCallStackElement>? = null
    set(value) {
      if (field == value) return
      field = value
      update(value)
    }

  init {
    // The parent owns this component and this component owns the panel, so disposing the parent
    // also disposes the panel.
    Disposer.register(parentComponent, this)
    Disposer.register(this, flameGraphPanel)

    val toolbar = createActionToolbar().component
    toolbar.border = JBUI.Borders.compound(IdeBorderFactory.createBorder(SideBorder.RIGHT), toolbar.border)

    addToLeft(toolbar)
    addToCenter(flameGraphPanel.createScrollPane())

    setFilterSliderVisible(settings.state.flameGraphState.filterSlider)
    // model is still null at this point, so this installs an empty flame graph model.
    update(model)
  }

  override fun dispose() = Unit

  override fun uiDataSnapshot(sink: DataSink) {
    // An active search result takes priority over the clicked selection.
    val node: CallTreeNode<BaseCallStackElement>? = (flameGraphPanel.searchResultNode ?: flameGraphPanel.selectedNode)?.content

    sink[SELECTED_TAB_COMPONENT_ID] = flameGraphPanel.componentId
    sink[SELECTED_CALL_USAGE] = node
    sink[MODEL_ROOT] = model

    sink[SELECTED_ELEMENT] = node?.data?.call
    if (node != null) {
      sink[PlatformDataKeys.CONTEXT_MENU_POINT] = getContextMenuPointData(flameGraphPanel, node)
    }
    // Registered even when node is null.
    sink[PlatformDataKeys.COPY_PROVIDER] = FlameGraphCopyProvider(node, this)
  }

  /**
   * Any existing slider is removed first, so repeated calls never leave two sliders. Hiding the
   * slider sets the renderer's filter to 0.0, the same value the slider gives at its maximum.
   */
  fun setFilterSliderVisible(isVisible: Boolean) {
    filterSlider?.let {
      remove(it)
      filterSlider = null
    }
    if (isVisible) {
      filterSlider = createFilterSlider(flameGraphPanel).also { addToRight(it) }
    }
    else {
      (flameGraphPanel.renderer as? FlameChartColorsRenderer)?.filterValue = 0.0
    }
    // Adding or removing a child changes the layout, so the panel must be laid out and painted
    // again.
    revalidate()
    repaint()
  }

  fun update(model: CallTreeNode<out BaseCallStackElement>?) {
    flameGraphPanel.model = when (model) {
      null -> FlameGraphModel.createEmptyModel()
      else -> createFlameGraphModel(model)
    }
  }

  private fun createFlameGraphModel(model: CallTreeNode<out BaseCallStackElement>): DefaultFlameGraphModel<CallTreeNode<BaseCallStackElement>> {
    val diff = differentialFlameGraphTypeManager?.createModel(model)
    // When there is no differential manager, or it returns no model, the plain call-usage model is
    // used.
    return diff ?: CallUsageNodeFlameGraphModel(model)
  }

  companion object {
    /**
     * A vertical slider from 1 to 100. Its value maps to a threshold that is stored in
     * PropertiesComponent, with a default of 0.005.
     */
    fun createFilterSlider(flameGraphPanel: FlameGraphPanel<*>): JSlider =
      JSlider(JSlider.VERTICAL, 1, 100, 1)
        .apply {
          // The listener is attached before value is assigned below, so that first assignment also
          // runs it.
          addChangeListener {
            val filterValue = getFilterValue(this)
            (flameGraphPanel.renderer as? FlameChartColorsRenderer)?.filterValue = filterValue
            PropertiesComponent.getInstance().setValue(
              "idea.profiler.flame.chart.filter.value",
              filterValue.toFloat(),
              0.005f
            )
            flameGraphPanel.repaint()
          }
          val filterValue = PropertiesComponent.getInstance()
                              .getFloat("idea.profiler.flame.chart.filter.value", 0.005f).toDouble()
          // This inverts getFilterValue. For example, the stored default 0.005 gives 100 * (1 -
          // 0.1) = 90, and position 90 maps back to 0.005.
          value = (maximum * (1 - filterValue / 0.05)).toInt()
          border = IdeBorderFactory.createBorder(SideBorder.LEFT)
          (flameGraphPanel.renderer as? FlameChartColorsRenderer)?.filterValue = getFilterValue(this)
        }

    /**
     * Finds every FlameGraphComponent inside the profiler tool window tabs of all open projects.
     * Tabs whose component is not an AbstractProfilerToolWindowPanel contribute nothing.
     */
    internal inline fun forEachFlameGraph(action: (FlameGraphComponent) -> Unit) {
      ProjectManager.getInstance().openProjects
        .flatMap { ProfilerToolWindowManager.getInstance(it).getAllTabs().asList() }
        .flatMap { tab ->
          (tab.component as? AbstractProfilerToolWindowPanel)?.let { toolWindowPanel ->
            UIUtil.findComponentsOfType(toolWindowPanel, FlameGraphComponent::class.java)
          }.orEmpty()
        }
        .forEach(action)
    }

    // Maps the slider position to a filter threshold between 0 (slider at maximum) and 0.05.
    private fun getFilterValue(slider: JSlider): Double {
      // The minimum position, 1, gives 0.05 * 0.99 = 0.0495, so the slider never quite reaches the
      // 0.05 end.
      return 0.05 * (1 - slider.value.toDouble() / slider.maximum)
    }
  }
}
