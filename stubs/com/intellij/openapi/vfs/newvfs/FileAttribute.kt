// Stand-in for the host platform's named, versioned per-file attribute of the virtual file system.
package com.intellij.openapi.vfs.newvfs

class FileAttribute(val id: String, val version: Int, val fixedSize: Boolean)
