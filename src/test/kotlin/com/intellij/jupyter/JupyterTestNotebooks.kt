/*
 * Sets up a notebook fixture. It opens the folder as a project, writes nb.ipynb as nbformat 4.5
 * JSON with a python3 kernelspec around the given cell JSON, then finds the file in the local file
 * system and opens it in an editor. Property initializers run in declaration order, so the file
 * exists before it is looked up and opened. code and markdown build the cell strings that callers
 * join into cellsJson.
 */
package com.intellij.jupyter

import com.intellij.launcher.Host
import com.intellij.launcher.HostProject
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.nio.file.Path

/** A project folder with one notebook, opened through the launcher, as the notebook tests share it. */
class JupyterTestNotebooks(val dir: Path, cellsJson: String) {
  val project: HostProject = Host.openProject(dir)
  val notebookPath: Path = dir.resolve("nb.ipynb").also {
    Files.writeString(it, """{"cells": [$cellsJson], "metadata": {"kernelspec": {"language": "python", "name": "python3"}}, "nbformat": 4, "nbformat_minor": 5}""")
  }
  private val file = LocalFileSystem.getInstance().findFileByNioFile(notebookPath)!!
  val editor: EditorImpl = FileEditorManager.getInstance(project).run { openFile(file, true); getEditor(file) as EditorImpl }

  fun dataContext(): DataContext = Host.dataContext(project, file)

  companion object {
    // metadata is spliced in unquoted, so it must already be JSON object text. A new code cell has
    // no outputs and a null execution_count.
    fun code(source: String, metadata: String = "{}") = """{"cell_type": "code", "metadata": $metadata, "source": ${json(source)}, "outputs": [], "execution_count": null}"""
    fun markdown(source: String) = """{"cell_type": "markdown", "metadata": {}, "source": ${json(source)}}"""
    // Backslashes are escaped first, so the backslashes added for quotes and newlines are not
    // doubled again. For example, the three characters a"b become "a\"b".
    private fun json(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\""
  }
}
