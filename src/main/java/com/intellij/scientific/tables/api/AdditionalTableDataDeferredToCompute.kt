package com.intellij.scientific.tables.api

interface AdditionalTableDataDeferredToCompute {
  /**
   * On some data the additional data is not available at once at initial load.
   * Compute by request.
   */
  fun request()
  /**
   * Suspends until the data asked for by request() is ready, so callers can call request() first
   * and then wait for the result.
   */
  suspend fun await()
}
