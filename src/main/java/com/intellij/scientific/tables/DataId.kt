/*
 * Gives each data set an integer id, by default the next value of one shared counter, so the first
 * default id is 1.
 */
package com.intellij.scientific.tables

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.serialization.Serializable

@Serializable
data class DataId(val id: Int = currentId.incrementAndGet()) {
  companion object {
    private var currentId = AtomicInteger()
  }
}
