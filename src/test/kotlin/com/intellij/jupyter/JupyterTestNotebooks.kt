package com.intellij.jupyter

import com.intellij.jupyter.core.jupyter.editor.JupyterEditorSupport
import com.intellij.launcher.Host
import com.intellij.launcher.HostProject
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.SimpleDataContext
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.nio.file.Path

/** A project folder with one notebook, opened through the launcher, as the notebook tests share it. */
class JupyterTestNotebooks(val dir: Path, cellsJson: String) {
  val project: HostProject = Host.openProject(dir)
  val notebookPath: Path = dir.resolve("nb.ipynb").also {
    Files.writeString(it, """{"cells": [$cellsJson], "metadata": {"kernelspec": {"language": "python", "name": "python3"}}, "nbformat": 4, "nbformat_minor": 5}""")
  }
  val editor: EditorImpl = JupyterEditorSupport.openNotebookEditor(project, LocalFileSystem.getInstance().findFileByNioFile(notebookPath)!!)

  fun dataContext(): DataContext = SimpleDataContext.builder(Host.dataContext(project, null)).add(CommonDataKeys.EDITOR, editor).build()

  companion object {
    fun code(source: String, metadata: String = "{}") = """{"cell_type": "code", "metadata": $metadata, "source": ${json(source)}, "outputs": [], "execution_count": null}"""
    fun markdown(source: String) = """{"cell_type": "markdown", "metadata": {}, "source": ${json(source)}}"""
    private fun json(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\""
  }
}
