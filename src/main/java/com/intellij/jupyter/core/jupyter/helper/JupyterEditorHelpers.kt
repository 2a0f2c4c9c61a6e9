package com.intellij.jupyter.core.jupyter.helper

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.editor.JupyterEditorSupport
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.module.Module

/** The notebook shown in this editor, or null for other editors. */
val Editor.notebookFileOrNull: BackedNotebookVirtualFile?
  get() = JupyterEditorSupport.notebookFileOf(this)

/**
 * Throws IllegalStateException for an editor with no notebook attached.
 */
val Editor.notebookFile: BackedNotebookVirtualFile
  get() = notebookFileOrNull ?: error("Not a notebook editor: $this")

/**
 * Only an EditorImpl carrying a notebook file counts; any other editor from the context gives
 * null.
 */
fun DataContext.getJupyterEditor(): EditorImpl? =
  (NotebookDataContext.getNotebookEditor(this) as? EditorImpl)?.takeIf { it.notebookFileOrNull != null }

/**
 * Null when the context holds no notebook editor.
 */
fun DataContext.getJupyterNotebookFile(): BackedNotebookVirtualFile? = getJupyterEditor()?.notebookFileOrNull

/** The folder of the module file, which is the module's root. */
val Module.basePath: String?
  get() = moduleNioFile.parent?.toString()
