// Stand-in for the Python plug-in's table-file handler of notebooks, which writes the pandas code that reads a dropped table file.
package com.jetbrains.python.jupyter

import com.intellij.jupyter.core.editor.handlers.DataframeNameSuggester
import com.intellij.jupyter.core.editor.handlers.TableDataFileDropHandler
import com.intellij.jupyter.core.editor.handlers.TableDataFileDropHandlerContext
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook

/**
 * Python notebooks read table files with pandas: `df_sales = pd.read_csv("data/sales.csv")`.
 * The code is the same in every generation context, so a saved cell is recognised again after loading.
 */
class PandasTableDataFileDropHandler : TableDataFileDropHandler {
  /** Characters a Python name cannot hold become "_", and a leading digit gets a "_" before it. */
  override val nameSuggester = DataframeNameSuggester { _, baseName ->
    val name = baseName.replace(Regex("[^A-Za-z0-9_]"), "_")
    if (name.firstOrNull()?.isDigit() == true) "_$name" else name
  }

  override fun isApplicable(notebook: JupyterNotebook, fileExtension: String): Boolean =
    notebook.language == "python" && fileExtension.lowercase() in READERS

  override fun generateCellCode(context: TableDataFileDropHandlerContext): String {
    val variable = context.dataframeName ?: if (context.fileIndex == 0) "df" else "df${context.fileIndex}"
    val path = context.resolveFilePath().replace("\\", "\\\\").replace("\"", "\\\"")
    val reader = READERS.getValue(context.fileExtension.lowercase())
    return "import pandas as pd\n\n$variable = pd.$reader(\"$path\"${if (context.fileExtension.lowercase() == "tsv") ", sep=\"\\t\"" else ""})\n$variable"
  }

  companion object {
    val READERS: Map<String, String> = mapOf(
      "csv" to "read_csv", "tsv" to "read_csv", "xlsx" to "read_excel", "xls" to "read_excel",
      "json" to "read_json", "parquet" to "read_parquet", "feather" to "read_feather",
    )
  }
}
