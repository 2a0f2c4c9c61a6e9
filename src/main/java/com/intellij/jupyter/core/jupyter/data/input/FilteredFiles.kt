package com.intellij.jupyter.core.jupyter.data.input

import java.io.File

/** Dropped files split into those a data-input cell reads and the others, which open in tabs. */
internal data class FilteredFiles(val filesWithHandlers: List<JupyterDataInputCellMetadata>, val otherFiles: List<File>)
