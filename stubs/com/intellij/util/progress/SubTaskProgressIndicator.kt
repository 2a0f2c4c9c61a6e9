// Stand-in for the host platform's indicator of one step of a larger task: it passes text and cancellation to its parent.
package com.intellij.util.progress

import com.intellij.openapi.progress.ProgressIndicator

class SubTaskProgressIndicator(private val parent: ProgressIndicator) : ProgressIndicator by parent
