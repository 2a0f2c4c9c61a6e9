/*
 * Supplies the data-input picker with table data files found under the project's base folder. It
 * offers no tables and knows no data source names.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.isRegularFile

/** Offers the table data files lying in the project folder and its direct subfolders. */
internal class JupyterProjectTableFilesContributor : JupyterDataInputValuesContributorExtensionPoint {
  override fun getFiles(project: Project): List<Path> {
    // A project without a base path, or whose base is not a folder, offers no files.
    val base = project.basePath?.let { Path.of(it) } ?: return emptyList()
    if (!Files.isDirectory(base)) return emptyList()
    // Depth 2 covers the base, its children and their children, so base/data/sales.csv is found
    // but base/data/raw/x.csv is not. The results come sorted by path, and use closes the walk
    // stream.
    return Files.walk(base, 2).use { paths ->
      paths.filter { it.isRegularFile() && it.extension.lowercase() in JupyterAttachNewFileAction.SUPPORTED_EXTENSIONS }.sorted().toList()
    }
  }

  override fun getTables(project: Project): List<JupyterDataInputTable> = emptyList()

  override fun getNameOfDataSource(project: Project, dataSourceUniqueId: String): String? = null
}
