/*
 * Wraps a Long as a distinct type, inlined to the raw value where possible.
 */
package com.intellij.profiler.ui.callusage

@JvmInline
value class SignedLong(val value: Long)
