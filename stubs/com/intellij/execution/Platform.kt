// Stand-in for the host platform's OS families of run targets, and its execution failure.
package com.intellij.execution

enum class Platform {
  WINDOWS, UNIX;

  companion object {
    @JvmStatic
    fun current(): Platform = if (System.getProperty("os.name").lowercase().startsWith("windows")) WINDOWS else UNIX
  }
}

open class ExecutionException(message: String?, cause: Throwable? = null) : Exception(message, cause)
