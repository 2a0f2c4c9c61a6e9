package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import java.nio.file.Path

/** A table a data-input cell can read, grouped in the picker by its connection. */
data class JupyterDataInputTable(val connectionName: String, val tableName: String, val dataSourceUniqueId: String?)

/** Offers files and tables in the picker of a data-input cell. */
interface JupyterDataInputValuesContributorExtensionPoint {
  /**
   * Files from all contributors are listed one after another in the insert menu, without removing
   * duplicates.
   */
  fun getFiles(project: Project): List<Path>

  fun getTables(project: Project): List<JupyterDataInputTable>

  /** The display name of a data source this contributor knows, else null. */
  fun getNameOfDataSource(project: Project, dataSourceUniqueId: String): String?

  companion object {
    val EP_NAME: ExtensionPointName<JupyterDataInputValuesContributorExtensionPoint> =
      ExtensionPointName.create("com.intellij.jupyter.dataInputValuesContributor")
  }
}
