// Stand-in for the host notebook editor's property form of the cell selection.
package com.intellij.notebooks.visualization

import com.intellij.openapi.editor.Editor

val Editor.cellSelectionModel: NotebookCellSelectionModel?
  get() = getCellSelectionModel()
