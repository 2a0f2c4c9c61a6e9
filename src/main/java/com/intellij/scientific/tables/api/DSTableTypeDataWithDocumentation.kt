/*
 * Serializable record pairing a type name and library name with a documentation URL string.
 */
package com.intellij.scientific.tables.api

import kotlinx.serialization.Serializable

@Serializable
data class DSTableTypeDataWithDocumentation(
  val typeName: String, val libraryName: String, val typeDocumentationUrl: String
)
