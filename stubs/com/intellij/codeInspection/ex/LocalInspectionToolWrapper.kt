// Stand-in for the host platform's wrapper that runs a local inspection by its short name.
package com.intellij.codeInspection.ex

import com.intellij.codeInspection.LocalInspectionTool

class LocalInspectionToolWrapper(val tool: LocalInspectionTool) {
  val shortName: String get() = tool.shortName
}
