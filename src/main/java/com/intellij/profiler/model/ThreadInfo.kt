package com.intellij.profiler.model

/** A thread whose samples form one call tree. */
sealed class ThreadInfo {
  abstract val name: String
  abstract val nativeId: String
}

/**
 * Data classes: two threads with equal name and native id are equal.
 */
data class JVMThread(override val name: String, override val nativeId: String = "") : ThreadInfo()

data class NativeThread(override val name: String, override val nativeId: String = "") : ThreadInfo()

/** The tree of all threads' samples together. */
object AllThreadsMerged : ThreadInfo() {
  /**
   * Both marker objects have empty names and ids, so tell them apart by identity, not by name.
   */
  override val name: String get() = ""
  override val nativeId: String get() = ""
}

/** The only key of data that carries no thread information. */
object NoThreadInfoInProfilerData : ThreadInfo() {
  override val name: String get() = ""
  override val nativeId: String get() = ""
}

fun noThreadInfoInThreadList(threads: Collection<ThreadInfo>): Boolean = threads.noThreadInfoInThreadList()

/**
 * True only for a list that is exactly that one key; an empty list gives false.
 */
@JvmName("noThreadInfoIn")
fun Collection<ThreadInfo>.noThreadInfoInThreadList(): Boolean = size == 1 && single() == NoThreadInfoInProfilerData
