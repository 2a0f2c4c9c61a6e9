// Stand-in for the host notebook plug-in's Jupyter cell kinds.
package org.jetbrains.plugins.notebooks.psi.jupyter.nbformat

enum class JupyterCellType { CODE, MARKDOWN, RAW, SQL, DATA_INPUT }
