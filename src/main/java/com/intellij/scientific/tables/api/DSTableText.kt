/*
 * Holds a table's static table text and plain text, both empty unless given.
 */
package com.intellij.scientific.tables.api

import kotlinx.serialization.Serializable

@Serializable
data class DSTableText(val staticTableText: String = "", val plainText: String = "")
