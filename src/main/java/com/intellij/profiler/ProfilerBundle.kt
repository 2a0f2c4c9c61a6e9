/*
 * Looks up the profiler's localized messages in one resource bundle; both top-level functions call
 * ProfilerBundle.message, which fills the key's placeholders with params.
 */
package com.intellij.profiler

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

/**
 * The PropertyKey checks on all three functions use this name, so it must match the path of the
 * properties file.
 */
private const val BUNDLE = "messages.ProfilerBundle"

object ProfilerBundle : DynamicBundle(BUNDLE) {
  @JvmStatic
  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String = getMessage(key, *params)
}

@Nls
fun profilerMessage(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String = ProfilerBundle.message(key, *params)

@Nls
fun commonProfilerMessage(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String = ProfilerBundle.message(key, *params)
