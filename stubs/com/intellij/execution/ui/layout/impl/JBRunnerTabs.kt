// Stand-in for the host platform's run-panel tabs.
package com.intellij.execution.ui.layout.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.ui.tabs.JBTabs

open class JBRunnerTabs(val project: Project?, val parentDisposable: Disposable) : JBTabs()
