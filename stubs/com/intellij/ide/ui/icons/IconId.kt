// Stand-in for the host platform's serializable icon identifier.
package com.intellij.ide.ui.icons

import kotlinx.serialization.Serializable

@Serializable
data class IconId(val path: String)
