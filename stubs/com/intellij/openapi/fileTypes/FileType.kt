// Stand-in for the host platform's file types: those registered in plugin.xml, the code files of the host's language plug-ins and plain text, matched by extension.
package com.intellij.openapi.fileTypes

import com.intellij.openapi.extensions.ExtensionPointName

interface FileType {
  val name: String
  val defaultExtension: String
}

object UnknownFileType : FileType {
  override val name: String = "UNKNOWN"
  override val defaultExtension: String = ""
}

class FileTypeManager private constructor() {
  /**
   * Matches by extension only, unlike the platform, which also matches whole file names and
   * wildcard patterns.
   */
  fun getFileTypeByFileName(fileName: String): FileType =
    (EP_NAME.extensionList + CODE_FILE_TYPES).firstOrNull { it.defaultExtension.isNotEmpty() && fileName.endsWith("." + it.defaultExtension) }
    ?: PlainTextFileType.INSTANCE.takeIf { fileName.endsWith("." + it.defaultExtension) } ?: UnknownFileType

  companion object {
    private val EP_NAME = ExtensionPointName.create<FileType>("com.intellij.fileType")
    private val INSTANCE = FileTypeManager()

    /** The code files of a few languages, as the host's language plug-ins register them. */
    private val CODE_FILE_TYPES = listOf(CodeFileType("Kotlin", "kt", "kotlin"), CodeFileType("JAVA", "java", "JAVA"),
                                         CodeFileType("Python", "py", "Python"))

    @JvmStatic
    fun getInstance(): FileTypeManager = INSTANCE
  }
}

/** A file type whose files are in one language. */
abstract class LanguageFileType(val language: com.intellij.lang.Language) : FileType

private class CodeFileType(override val name: String, override val defaultExtension: String, languageId: String) :
  LanguageFileType(object : com.intellij.lang.Language(languageId, name) {})

class PlainTextFileType private constructor() : FileType {
  override val name: String = "PLAIN_TEXT"
  override val defaultExtension: String = "txt"

  companion object {
    @JvmField val INSTANCE: PlainTextFileType = PlainTextFileType()
  }
}

class PlainTextLanguage private constructor() : com.intellij.lang.Language("TEXT", "Plain text") {
  companion object {
    @JvmField val INSTANCE: PlainTextLanguage = PlainTextLanguage()
  }
}
