// Stand-in for the host platform's logger, written to java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

open class Logger(private val delegate: java.util.logging.Logger) {
  val isDebugEnabled: Boolean get() = delegate.isLoggable(Level.FINE)
  val isTraceEnabled: Boolean get() = delegate.isLoggable(Level.FINEST)

  fun debug(message: String?) = delegate.log(Level.FINE, message)
  fun debug(message: String?, t: Throwable?) = delegate.log(Level.FINE, message, t)
  fun debug(t: Throwable?) = delegate.log(Level.FINE, "", t)
  fun trace(message: String?) = delegate.log(Level.FINEST, message)
  fun info(message: String?) = delegate.log(Level.INFO, message)
  fun info(message: String?, t: Throwable?) = delegate.log(Level.INFO, message, t)
  fun info(t: Throwable) = delegate.log(Level.INFO, t.message, t)
  fun warn(message: String?) = delegate.log(Level.WARNING, message)
  fun warn(message: String?, t: Throwable?) = delegate.log(Level.WARNING, message, t)
  fun warn(t: Throwable) = delegate.log(Level.WARNING, t.message, t)
  /**
   * Errors only become SEVERE records in this stub, where the platform's loggers can also report
   * them to the user or, in tests, fail the test.
   */
  fun error(message: String?) = delegate.log(Level.SEVERE, message)
  fun error(message: String?, t: Throwable?) = delegate.log(Level.SEVERE, message, t)
  fun error(t: Throwable) = delegate.log(Level.SEVERE, t.message, t)
  fun error(message: String?, vararg details: String) = delegate.log(Level.SEVERE, message + details.joinToString("\n", "\n"))

  companion object {
    @JvmStatic
    fun getInstance(category: String): Logger = Logger(java.util.logging.Logger.getLogger(category))

    @JvmStatic
    fun getInstance(cls: Class<*>): Logger = getInstance("#" + cls.name)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

fun logger(category: String): Logger = Logger.getInstance(category)

@Suppress("UnusedReceiverParameter")
inline fun <reified T : Any> T.thisLogger(): Logger = Logger.getInstance(T::class.java)

/** Marks exceptions that steer control flow and must not be logged. */
interface ControlFlowException
