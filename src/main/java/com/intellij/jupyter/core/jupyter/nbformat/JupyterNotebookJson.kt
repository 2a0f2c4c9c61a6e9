package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.intellij.jupyter.core.jupyter.data.input.JupyterDataInputNotebookConverter.Companion.SQL_SOURCE_PREFIX
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

/**
 * Reads and writes the nbformat 4 JSON of a notebook. Converters from [JupyterNotebookConverter.EP_NAME] run
 * after reading and on a copy before writing.
 */
object JupyterNotebookJson {
  val mapper: ObjectMapper = ObjectMapper().registerKotlinModule().enable(SerializationFeature.INDENT_OUTPUT)

  fun read(text: String): JupyterNotebook {
    @Suppress("UNCHECKED_CAST")
    val root = (if (text.isBlank()) emptyMap<String, Any?>() else mapper.readValue(text, Map::class.java)) as Map<String, Any?>
    // Cell entries that are not JSON objects are dropped.
    val cells = (root["cells"] as? List<*>).orEmpty().filterIsInstance<Map<String, Any?>>().mapTo(mutableListOf()) { json ->
      val rest = LinkedHashMap(json)
      val type = rest.remove("cell_type") as? String
      val source = when (val s = rest.remove("source")) {
        is List<*> -> s.joinToString("") { it.toString() }
        null -> ""
        else -> s.toString()
      }
      @Suppress("UNCHECKED_CAST")
      val metadata = (rest.remove("metadata") as? Map<String, Any?>)?.let { LinkedHashMap(it) } ?: linkedMapOf()
      JupyterCell(cellTypeOf(type), source, metadata, rest)
    }
    @Suppress("UNCHECKED_CAST")
    val metadata = (root["metadata"] as? Map<String, Any?>)?.let { LinkedHashMap(it) } ?: linkedMapOf()
    // A missing or non-integer version falls back to 4 and 5.
    val notebook = JupyterNotebook(cells, metadata, (root["nbformat"] as? Int) ?: 4, (root["nbformat_minor"] as? Int) ?: 5)
    // Converters run before the SQL check, so code cells they produce are checked too.
    for (converter in JupyterNotebookConverter.EP_NAME.extensionList) {
      converter.convertAfterLoading(notebook)
    }
    // A code cell that the converters left and that runs the %%sql magic is an SQL cell.
    for (cell in notebook.cells) {
      if (cell.cellType == JupyterCellType.CODE && cell.source.startsWith(SQL_SOURCE_PREFIX)) {
        cell.cellType = JupyterCellType.SQL
        // Drops the magic line; a source made of that line alone becomes empty.
        cell.source = cell.source.substringAfter("\n", "")
      }
    }
    return notebook
  }

  fun write(notebook: JupyterNotebook): String {
    // Converters and the SQL prefix change only this copy, never the editor's cells.
    val copy = notebook.copy()
    for (converter in JupyterNotebookConverter.EP_NAME.extensionList) {
      converter.convertBeforeSave(copy)
    }
    val cells = copy.cells.map { cell ->
      val json = linkedMapOf<String, Any?>("cell_type" to cellTypeName(cell.cellType), "metadata" to cell.metadata)
      json.putAll(cell.rest)
      if (cell.cellType == JupyterCellType.SQL) cell.source = "$SQL_SOURCE_PREFIX\n${cell.source}"
      if (cellTypeName(cell.cellType) == "code") {
        // Code cells need both keys; values already kept in rest win.
        json.putIfAbsent("execution_count", null)
        json.putIfAbsent("outputs", emptyList<Any>())
      }
      // nbformat keeps the source as a list of lines, each but the last ending with a newline.
      json["source"] = cell.source.split("\n").let { lines -> lines.mapIndexed { i, l -> if (i < lines.size - 1) "$l\n" else l } }
        .filter { it.isNotEmpty() }
      json
    }
    val root = linkedMapOf("cells" to cells, "metadata" to copy.metadata, "nbformat" to copy.nbformat, "nbformat_minor" to copy.nbformatMinor)
    // The file ends with a newline.
    return mapper.writeValueAsString(root) + "\n"
  }

  @Suppress("UNCHECKED_CAST")
  fun deepCopy(value: Map<String, Any?>): MutableMap<String, Any?> =
    mapper.readValue(mapper.writeValueAsBytes(value), LinkedHashMap::class.java) as MutableMap<String, Any?>

  /** SQL and data-input cells exist only in the editor; on disk every unknown type is a code cell (an SQL one starts with %%sql). */
  private fun cellTypeOf(name: String?): JupyterCellType = when (name) {
    "markdown" -> JupyterCellType.MARKDOWN
    "raw" -> JupyterCellType.RAW
    else -> JupyterCellType.CODE
  }

  /**
   * SQL and data-input cells are written as code cells.
   */
  private fun cellTypeName(type: JupyterCellType): String = when (type) {
    JupyterCellType.MARKDOWN -> "markdown"
    JupyterCellType.RAW -> "raw"
    else -> "code"
  }
}
