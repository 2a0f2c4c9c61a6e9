/*
 * Panel info base whose dispose only sets a flag, which isDisposed then reports; calling dispose
 * again changes nothing.
 */
package com.intellij.scientific.tables.api

import com.intellij.openapi.util.CheckedDisposable

abstract class DisposableDSPanelInfo : DSPanelInfo, CheckedDisposable {
  private var isDisposed = false
  override fun isDisposed(): Boolean = isDisposed
  override fun dispose() {
    isDisposed = true
  }
}
