/*
 * Holds the metadata of a data-input cell as Jackson JSON: a file path stored relative to the
 * notebook, and a variable name. Null fields are left out of the JSON, keys are written in
 * alphabetical order, and unknown keys are ignored when reading. create turns an absolute file
 * path into the stored form, and getFilePath turns the stored string back into a Path that can be
 * used.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonPropertyOrder
import com.intellij.jupyter.core.jupyter.utils.JupyterPathUtils
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import java.nio.file.Path

@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonPropertyOrder(alphabetic = true)
@JsonIgnoreProperties(ignoreUnknown = true)
data class JupyterDataInputCellMetadata(
    @JsonProperty("file_name")
    val notebookRelativedFilePath: String?,
    @JsonProperty("variable_name")
    val variableName: String?,
) {
    /**
     * A null or blank path both count as having no file.
     */
    fun hasFileMetadata() = !notebookRelativedFilePath.isNullOrBlank()

    /**
     * Keeps the current variable name and replaces only the file.
     */
    fun copy(file: Path?, project: Project, notebookPath: Path) = create(file, variableName, project, notebookPath)

    fun getFilePath(notebookPath: Path): Path? {
        if (notebookRelativedFilePath == null) return null
        val filePathObject = Path.of(notebookRelativedFilePath)
        // The stored string is resolved in one of three ways. An absolute path is returned as it
        // is. A string such as "~/data.csv" is expanded against the user's home directory. Any
        // other string is resolved against the notebook's directory; for example, "data/a.csv"
        // next to /work/nb.ipynb becomes /work/data/a.csv.
        return when {
            filePathObject.isAbsolute -> filePathObject
            notebookRelativedFilePath.startsWith("~/") -> Path.of(FileUtil.expandUserHome(notebookRelativedFilePath))
            else -> notebookPath.parent.resolve(notebookRelativedFilePath)
        }
    }

    companion object {
        fun create(file: Path?, variableName: String?, project: Project, notebookPath: Path): JupyterDataInputCellMetadata {
            return when {
                // When both arguments are null, the shared default instance is returned. When only
                // the file is null, just the variable name is kept.
                file == null && variableName == null -> default
                file == null -> JupyterDataInputCellMetadata(notebookRelativedFilePath = null, variableName)
                else -> JupyterDataInputCellMetadata(
                    JupyterPathUtils.getFileNotebookRelativedString(file, project, notebookPath),
                    variableName
                )
            }
        }

        const val KEY = "import_data_from_file"

        val default = JupyterDataInputCellMetadata(null, null)
    }
}
