/*
 * Resolves a profiler message by key through ProfilerBundle, passing params on for formatting.
 */
package com.intellij.profiler.ultimate.async

import com.intellij.profiler.ProfilerBundle
import org.jetbrains.annotations.Nls

@Nls
fun ideaAsyncProfilerMessage(key: String, vararg params: Any?): String = ProfilerBundle.message(key, *params)
