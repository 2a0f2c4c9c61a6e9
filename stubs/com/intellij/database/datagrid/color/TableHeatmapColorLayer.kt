// Stand-in for the data grid's heat-map colouring; only its marker key is used.
package com.intellij.database.datagrid.color

import com.intellij.openapi.util.Key

object TableHeatmapColorLayer {
  @JvmField
  val HEATMAP_OLD_COLORS: Key<Boolean> = Key.create("HEATMAP_OLD_COLORS")
}
