/*
 * Grid dump handler that takes its data producers from the dump source instead of from the grid.
 * Both producer lookups end in the same call, so the sub-query index, result-set index and grid
 * never affect which producer is built.
 */
package com.intellij.scientific.tables.panel

import com.intellij.database.datagrid.DataGrid
import com.intellij.database.datagrid.DataProducer
import com.intellij.database.dump.BaseGridHandler
import com.intellij.database.dump.ExtractionHelper
import com.intellij.database.extractors.DataExtractorFactory
import com.intellij.database.extractors.ExtractionConfig
import com.intellij.database.run.actions.DumpSource
import com.intellij.database.run.actions.DumpSourceNameProvider
import com.intellij.openapi.project.Project
import com.intellij.scientific.tables.dump.DSDataGridSource

internal class DSGridDumpHandler(
    manager: ExtractionHelper,
    factory: DataExtractorFactory,
    config: ExtractionConfig,
    private val dumpSource: DumpSource<*>,
    project: Project, grid: DataGrid,
    nameProvider: DumpSourceNameProvider<DataGrid>,
) : BaseGridHandler(project, grid, nameProvider, manager, factory, config) {
  override fun getProducer(
    source: DataGrid,
    subQueryIndex: Int,
    resulSetIndex: Int
  ): DataProducer {
    return createProducer(source, resulSetIndex)
  }

  override fun createProducer(
    grid: DataGrid,
    index: Int
  ): DataProducer {
    // The cast requires the dump source to be a DSDataGridSource; any other DumpSource fails here
    // with a ClassCastException.
    @Suppress("UNCHECKED_CAST") val producer = (dumpSource as DSDataGridSource).createProducer()
    return producer
  }
}
