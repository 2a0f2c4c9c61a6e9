// Stand-in for the host platform's java.nio.file.Path helpers.
package com.intellij.util.io

import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path

/** Opens the file for writing, creating its parent folders first. */
fun Path.outputStream(): OutputStream {
  parent?.let { Files.createDirectories(it) }
  return Files.newOutputStream(this)
}

fun Path.createDirectories(): Path = Files.createDirectories(this)
