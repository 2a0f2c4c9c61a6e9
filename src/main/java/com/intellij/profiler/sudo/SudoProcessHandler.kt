package com.intellij.profiler.sudo

import java.io.IOException

/**
 * Runs [command] through `sudo -S`, giving it the password from [sudoPasswordSupplier] on its input. A refused password
 * calls [onWrongSudoPassword]; [onCantSendSudoSignal] gets the exit code of a failed `sudo kill`.
 */
class SudoProcessHandler(
  val command: List<String>,
  private val sudoPasswordSupplier: () -> String,
  private val onWrongSudoPassword: () -> Unit,
  private val onCantSendSudoSignal: (Int) -> Unit
) {
  var process: Process? = null
    private set

  @Throws(IOException::class)
  fun start(): Process {
    // `-S` makes sudo read the password from standard input. The empty `-p` prompt keeps prompt
    // text out of the error output that checkPasswordAccepted reads.
    val started = ProcessBuilder(listOf("sudo", "-S", "-p", "") + command).start()
    started.outputStream.bufferedWriter().apply {
      write(sudoPasswordSupplier())
      newLine()
      flush()
    }
    process = started
    return started
  }

  /** Reads error output until the profiler starts; sudo's refusal there means the password was wrong. */
  fun checkPasswordAccepted(firstErrorLine: String?): Boolean {
    val refused = firstErrorLine != null && firstErrorLine.contains("Sorry, try again", ignoreCase = true)
    if (refused) onWrongSudoPassword()
    return !refused
  }

  /** Sends [signal] to the profiler through `sudo kill`. */
  fun sendSignal(signal: String) {
    val pid = process?.pid() ?: return
    // The profiler was started through sudo, so signalling it needs sudo too, and the password is
    // written again in case sudo asks for it.
    val kill = ProcessBuilder("sudo", "-S", "-p", "", "kill", "-$signal", pid.toString()).start()
    kill.outputStream.bufferedWriter().apply {
      write(sudoPasswordSupplier())
      newLine()
      flush()
    }
    // This blocks the caller until kill ends.
    val exitCode = kill.waitFor()
    if (exitCode != 0) onCantSendSudoSignal(exitCode)
  }
}
