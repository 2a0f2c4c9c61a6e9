package com.intellij.scientific.tables.api

/**
 * Receives session events for the DataFrame table; after sessionStopped() the displayed data is no
 * longer valid.
 */
interface DSSessionListener {
  /**
   * Signal that the current session is stopped, after which all
   * further information will be meaningless.
   */
  fun sessionStopped()

  /**
   * Indicates that a new variable to display in the DataFrame table was set.
   */
  fun frameChanged()
}
