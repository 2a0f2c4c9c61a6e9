// Stand-in for the host platform's file types: those registered in plugin.xml and plain text, matched by extension.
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
  fun getFileTypeByFileName(fileName: String): FileType =
    EP_NAME.extensionList.firstOrNull { it.defaultExtension.isNotEmpty() && fileName.endsWith("." + it.defaultExtension) }
    ?: PlainTextFileType.INSTANCE.takeIf { fileName.endsWith("." + it.defaultExtension) } ?: UnknownFileType

  companion object {
    private val EP_NAME = ExtensionPointName.create<FileType>("com.intellij.fileType")
    private val INSTANCE = FileTypeManager()

    @JvmStatic
    fun getInstance(): FileTypeManager = INSTANCE
  }
}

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
