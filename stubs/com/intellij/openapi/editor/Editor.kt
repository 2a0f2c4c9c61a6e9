// Stand-in for the host platform's text editor: a document shown in a Swing text area.
package com.intellij.openapi.editor

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import javax.swing.JComponent

interface Editor : UserDataHolder {
  val document: Document
  val project: Project?
  val isDisposed: Boolean
  val contentComponent: JComponent
}
