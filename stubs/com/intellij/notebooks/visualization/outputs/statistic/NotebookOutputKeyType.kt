// Stand-in for the host notebook editor's output kinds as the usage log names them.
package com.intellij.notebooks.visualization.outputs.statistic

enum class NotebookOutputKeyType { TEXT, HTML, IMAGE, TABLE, ERROR, OTHER }
