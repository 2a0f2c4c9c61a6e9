// Stand-in for the host platform's file and path helpers: "~" for the user home, system separators, deletion.
package com.intellij.openapi.util.io

import com.intellij.util.SystemProperties
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively

object FileUtilRt {
  /** "a.tar.gz" gives "gz"; a name without a dot gives "". */
  @JvmStatic
  fun getExtension(fileName: String): String = fileName.substringAfterLast('.', "")
}

object FileUtil {
  /** "/home/u/data/a.csv" becomes "~/data/a.csv"; paths outside the home stay as they are. */
  @JvmStatic
  fun getLocationRelativeToUserHome(path: String): String {
    val home = SystemProperties.getUserHome().trimEnd('/', '\\')
    return when {
      path == home -> "~"
      path.startsWith("$home/") || path.startsWith("$home\\") -> "~" + path.substring(home.length)
      else -> path
    }
  }

  /** "~/data/a.csv" becomes "/home/u/data/a.csv". */
  @JvmStatic
  fun expandUserHome(path: String): String =
    if (path == "~" || path.startsWith("~/") || path.startsWith("~\\")) SystemProperties.getUserHome() + path.substring(1) else path

  @JvmStatic
  fun toSystemDependentName(path: String): String = path.replace('/', File.separatorChar).replace('\\', File.separatorChar)

  /** A new folder in the temp dir; [deleteOnExit] removes it when the JVM ends. */
  @JvmStatic
  fun createTempDirectory(prefix: String, suffix: String?, deleteOnExit: Boolean): File =
    Files.createTempDirectory(prefix + (suffix ?: "")).toFile().also { if (deleteOnExit) it.deleteOnExit() }

  /** A new file in [dir]: [prefix] alone names it when that name is free, else a number is added. */
  @JvmStatic
  fun createTempFile(dir: File, prefix: String, suffix: String?): File {
    val exact = File(dir, prefix + (suffix ?: ""))
    if (exact.createNewFile()) return exact
    return File.createTempFile(prefix, suffix, dir)
  }

  /** A new temp file in [dir]; with [create] false only the free name is taken. */
  @JvmStatic
  fun createTempFile(dir: File, prefix: String, suffix: String?, create: Boolean, deleteOnExit: Boolean): File {
    val file = File.createTempFile(prefix, suffix, dir)
    if (!create) file.delete()
    if (deleteOnExit) file.deleteOnExit()
    return file
  }

  @JvmStatic
  fun createTempFile(prefix: String, suffix: String?, deleteOnExit: Boolean): File =
    File.createTempFile(prefix, suffix).also { if (deleteOnExit) it.deleteOnExit() }

  /** The first of name.ext, name1.ext, name2.ext ... in [dir] that does not exist. */
  @JvmStatic
  fun findSequentNonexistentFile(dir: File, name: String, extension: String): File {
    val ext = if (extension.isEmpty()) "" else ".$extension"
    return generateSequence(0) { it + 1 }.map { File(dir, name + (if (it == 0) "" else "$it") + ext) }.first { !it.exists() }
  }

  /** [name] with the characters that file systems refuse replaced by '_'. */
  @JvmStatic
  fun sanitizeFileName(name: String): String = name.replace(Regex("[^a-zA-Z0-9._ -]"), "_")

  /**
   * Case always counts here; the platform ignores it where the file system does.
   */
  @JvmStatic
  fun filesEqual(file1: File?, file2: File?): Boolean =
    file1 == file2 || file1 != null && file2 != null && file1.absoluteFile.normalize() == file2.absoluteFile.normalize()

  /** Deletes a file or a folder with its contents; a missing path is no error. */
  @OptIn(ExperimentalPathApi::class)
  @JvmStatic
  fun delete(path: Path) {
    if (Files.isDirectory(path)) path.deleteRecursively() else Files.deleteIfExists(path)
  }
}
