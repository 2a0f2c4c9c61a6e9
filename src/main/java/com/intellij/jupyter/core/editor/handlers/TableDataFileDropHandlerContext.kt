/*
 * Holds what code generation needs to load a dropped table data file into a notebook: the file's
 * location, its extension, a generation context, an index and an optional dataframe name. The
 * location is a sealed PathData. It is either a real File tied to a notebook and project, or a
 * bare path string with an optional project. The derived properties and resolveFilePath each
 * branch on that variant.
 */
package com.intellij.jupyter.core.editor.handlers

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.utils.JupyterPathUtils
import com.intellij.openapi.project.Project
import com.intellij.util.PathUtilRt
import java.io.File

class TableDataFileDropHandlerContext private constructor(
    val pathData: PathData,
    val fileExtension: String,
    val generationContext: DataInputCodeGenerationContext,
    val fileIndex: Int = 0,
    val dataframeName: String? = null,
) {
    /**
     * Used when a real File and its notebook are known, so the path can later be made
     * notebook-relative.
     */
    constructor(
        notebookFile: BackedNotebookVirtualFile,
        fileExtension: String,
        project: Project,
        tableDataFile: File,
        generationContext: DataInputCodeGenerationContext,
        fileIndex: Int = 0,
        dataframeName: String? = null,
    ) : this(
        pathData = PathData.FileBased(notebookFile, tableDataFile, project),
        fileExtension = fileExtension,
        generationContext = generationContext,
        fileIndex = fileIndex,
        dataframeName = dataframeName,
    )

    /**
     * Used when only a path string is at hand, and the project may be absent.
     */
    constructor(
        pathToDataFile: String,
        fileExtension: String,
        project: Project?,
        generationContext: DataInputCodeGenerationContext,
        fileIndex: Int = 0,
        dataframeName: String? = null,
    ) : this(
        pathData = PathData.Lightweight(pathToDataFile, project),
        fileExtension = fileExtension,
        generationContext = generationContext,
        fileIndex = fileIndex,
        dataframeName = dataframeName,
    )

    /**
     * The Lightweight branch cuts the last path segment at its last dot, so "data/sales.csv" gives
     * "sales". A name with no dot comes back whole.
     */
    val dataFileNameWithoutExtension: String
        get() =
            when (pathData) {
                is PathData.FileBased -> pathData.tableDataFile.nameWithoutExtension
                is PathData.Lightweight -> PathUtilRt.getFileName(pathData.pathToDataFile).substringBeforeLast(".")
            }

    /**
     * Null is possible only for the Lightweight variant.
     */
    val projectOrNull: Project?
        get() =
            when (pathData) {
                is PathData.FileBased -> pathData.project
                is PathData.Lightweight -> pathData.projectOrNull
            }

    fun resolveFilePath(): String {
        return when (pathData) {
            is PathData.FileBased -> {
                // The File is made relative to the notebook's own path. A Lightweight path is
                // returned unchanged.
                JupyterPathUtils.getFileNotebookRelativedString(
                    pathData.tableDataFile.toPath(),
                    pathData.project,
                    pathData.notebookFile.file.toNioPath(),
                )
            }

            is PathData.Lightweight -> pathData.pathToDataFile
        }
    }

    sealed interface PathData {
        data class FileBased(val notebookFile: BackedNotebookVirtualFile, val tableDataFile: File, val project: Project) : PathData

        data class Lightweight(val pathToDataFile: String, val projectOrNull: Project? = null) : PathData
    }
}
