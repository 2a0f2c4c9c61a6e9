// Stand-in for the host notebook editor's cell view: the cell of one interval.
package com.intellij.notebooks.visualization.ui

import com.intellij.notebooks.visualization.NotebookCellLines

class EditorCell(val interval: NotebookCellLines.Interval)
