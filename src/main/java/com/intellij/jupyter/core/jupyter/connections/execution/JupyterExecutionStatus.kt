package com.intellij.jupyter.core.jupyter.connections.execution

/** How a cell execution ended. */
enum class JupyterExecutionStatus { OK, ERROR, ABORTED, NO_KERNEL }
