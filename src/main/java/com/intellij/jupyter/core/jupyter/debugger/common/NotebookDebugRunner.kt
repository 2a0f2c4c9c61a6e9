package com.intellij.jupyter.core.jupyter.debugger.common

/** Runs a notebook cell under a debugger; the usage log records only its class. */
interface NotebookDebugRunner

/** Chooses a [NotebookDebugRunner] for a notebook (local or remote kernel). */
interface JupyterDebugRunnerProvider
