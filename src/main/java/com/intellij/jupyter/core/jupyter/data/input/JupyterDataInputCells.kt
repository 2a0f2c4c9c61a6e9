/*
 * Stores a cell's two kinds of data-input metadata, file and table, as entries of the cell's
 * metadata map. The notebook JSON mapper converts between the typed classes and plain maps. Every
 * get converts anew, so changing a returned object does not touch the cell; a changed copy must be
 * assigned back. Setting one kind leaves the other entry in place, which is why
 * setDataInputMetadata clears the table entry itself.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.module.kotlin.convertValue
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebookJson

/** A data-input cell that reads a database table instead of a file. */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
data class JupyterDataInputTableMetadata(
  @JsonProperty("table_name")
  val tableName: String?,
  @JsonProperty("data_source_id")
  val dataSourceUniqueId: String?,
) {
  companion object {
    /**
     * The metadata map key under which the table entry lives; thanks to NON_NULL, null fields are
     * left out of that entry.
     */
    const val KEY = "import_data_from_table"
  }
}

/** The file and variable of a data-input cell, kept in the cell metadata under [JupyterDataInputCellMetadata.KEY]. */
var JupyterCell.dataInputMetadata: JupyterDataInputCellMetadata?
  get() = metadata[JupyterDataInputCellMetadata.KEY]?.let { JupyterNotebookJson.mapper.convertValue<JupyterDataInputCellMetadata>(it) }
  set(value) {
    // Null removes the key, so the entry is absent rather than present with a null value.
    if (value == null) metadata.remove(JupyterDataInputCellMetadata.KEY)
    else metadata[JupyterDataInputCellMetadata.KEY] = JupyterNotebookJson.mapper.convertValue<Map<String, Any?>>(value)
  }

var JupyterCell.dataInputTableMetadata: JupyterDataInputTableMetadata?
  get() = metadata[JupyterDataInputTableMetadata.KEY]?.let { JupyterNotebookJson.mapper.convertValue<JupyterDataInputTableMetadata>(it) }
  set(value) {
    // Null removes the table entry entirely, which is what makes hasTableMetadata false again.
    if (value == null) metadata.remove(JupyterDataInputTableMetadata.KEY)
    else metadata[JupyterDataInputTableMetadata.KEY] = JupyterNotebookJson.mapper.convertValue<Map<String, Any?>>(value)
  }

/**
 * False both when the cell has no file metadata and when the metadata's own check fails.
 */
val JupyterCell.hasFileMetadata: Boolean
  get() = dataInputMetadata?.hasFileMetadata() == true

/**
 * True for any table entry, even one whose name and id are both null.
 */
val JupyterCell.hasTableMetadata: Boolean
  get() = dataInputTableMetadata != null

/**
 * Starting from the default lets renaming or attaching a file work on a cell that has no metadata
 * yet.
 */
fun JupyterCell.getImportFileMetadataOrDefault(): JupyterDataInputCellMetadata = dataInputMetadata ?: JupyterDataInputCellMetadata.default
