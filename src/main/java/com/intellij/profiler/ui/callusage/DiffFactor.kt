/*
 * Wraps one Double as its own type, kept inline at runtime where possible.
 */
package com.intellij.profiler.ui.callusage

@JvmInline
value class DiffFactor(val value: Double)
