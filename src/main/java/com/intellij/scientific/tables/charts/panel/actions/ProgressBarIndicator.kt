/*
 * A progress indicator that mirrors its fraction onto a Swing progress bar on the event dispatch
 * thread.
 */
package com.intellij.scientific.tables.charts.panel.actions

import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.progress.util.ProgressIndicatorBase

import javax.swing.JProgressBar

class ProgressBarIndicator(private val progressBar: JProgressBar) : ProgressIndicatorBase() {

  override fun setFraction(fraction: Double) {
    super.setFraction(fraction)
    // For example, a fraction of 0.375 becomes a bar value of 37, because toInt truncates.
    runInEdt { progressBar.value = (fraction * 100).toInt() }
  }
}
