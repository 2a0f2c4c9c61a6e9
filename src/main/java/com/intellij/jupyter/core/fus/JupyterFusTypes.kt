/*
 * Enumerations give the values that Jupyter usage events record, and JupyterFusScreenScale maps a
 * raw screen scale factor to one of its buckets.
 */
package com.intellij.jupyter.core.fus

/** Output widgets whose loading is counted. */
enum class WidgetsToCollectStatistic { IPYWIDGETS, PLOTLY, BOKEH, VEGA, OTHER }

enum class JupyterErrorType { KERNEL_DIED, EXECUTION_ERROR, CONNECTION_ERROR, TIMEOUT }

enum class JupyterInstallSource { JUPYTER_PACKAGE, KERNEL, REQUIREMENTS }

enum class JupyterFusCellRunStatus { RUNNING, QUEUED, FINISHED, FAILED }

enum class JupyterFusAddTagSource { CELL_TOOLBAR, CONTEXT_MENU }

enum class JupyterFusAddTagResult { ADDED, CANCELLED }

/** Screen scale buckets; a scale between two buckets counts as the lower one. */
enum class JupyterFusScreenScale(val scale: Float) {
  /**
   * OTHER carries scale 0, so the filter below has to exclude it by name.
   */
  SCALE_100(1.0f), SCALE_125(1.25f), SCALE_150(1.5f), SCALE_175(1.75f), SCALE_200(2.0f), SCALE_ABOVE_200(Float.MAX_VALUE), OTHER(0f);

  companion object {
    fun getCurrentScale(screenScale: Float): JupyterFusScreenScale = when {
      // The NaN check is needed because NaN fails every comparison. Without it, NaN would reach
      // the filter, match no entry, and maxBy would throw.
      screenScale.isNaN() || screenScale < 1.0f -> OTHER
      // This branch must come before the filter, or 2.5 would land in SCALE_200. SCALE_ABOVE_200
      // is reachable only through this branch, because no finite scale is at least
      // Float.MAX_VALUE.
      screenScale > 2.0f -> SCALE_ABOVE_200
      else -> entries.filter { it.scale <= screenScale && it != OTHER }.maxBy { it.scale }
    }
  }
}
